/*
 * Gives the rest of the program two kinds of support: constant names and content URIs resolved by
 * fully qualified name through ContactsConstantHelper, and thin wrappers that call vendor or
 * hidden platform methods through Java reflection. Nearly all of the public fields are filled
 * once, during class initialization, and the Uri fields are parsed from the resolved strings at
 * that same moment. Each reflection wrapper looks up its class and method on every call, so
 * nothing is cached between calls. On failure it logs and returns a fixed fallback of 0, null or
 * false. Two string helpers, a shared background Looper and a PackageManager check round out the
 * class.
 */
package com.motorola.blur.datacollector.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.util.contacts.ContactsConstantHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * a helper class including phoenix compliant calls.
 * calls Phoenix IL api by Java Reflection.
 */
public class PhoenixCompliantHelper {
    
    /**
     * The log tag is the simple class name, so every message from these helpers is filtered under
     * one tag.
     */
    private static final String TAG = PhoenixCompliantHelper.class.getSimpleName();
    
    /**
     * Each lookup runs during class initialization; if one of these calls throws, the class fails
     * to initialize and every later use of any member of the class fails with it.
     */
    public static final String BLURCONTACTS_EXTENSIONS_QUERY_LIMIT = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions.QUERY_LIMIT", null);
    public static final String CALLERINFO_PRIVATE_NUMBER = ContactsConstantHelper.getContactConstants("com.android.internal.telephony.CallerInfo.PRIVATE_NUMBER", null);
    public static final String CALLERINFO_UNKNOWN_NUMBER = ContactsConstantHelper.getContactConstants("com.android.internal.telephony.CallerInfo.UNKNOWN_NUMBER", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_AVAILABLE = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.ACTION_MESSAGES_AVAILABLE", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_DELETED = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.ACTION_MESSAGES_DELETED", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_CALLLOG_LONG_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.CALLLOG_LONG_ID", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_CURRENT_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.CURRENT_ID", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_DELETED_CALLLOG_LIST = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.DELETED_CALLLOG_LIST", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.EXTRA_ACTION", null);
    public static final String CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_BUNDLE = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.contacts.Intents.MessageWatcher.EXTRA_BUNDLE", null);    
    /**
     * A plain literal, not resolved through ContactsConstantHelper, so it does not depend on that
     * lookup.
     */
    public static final String PHONE_CALLS_ADD_ENTRY = "com.android.phone.intent.action.CALLS_ADD_ENTRY";    
    /**
     * The looked-up string is turned into a Uri at class load, so every Uri field depends on its
     * lookup having produced a parseable string.
     */
    public static final Uri DEVICESETUP_ACCOUNTS_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.DeviceSetup.Accounts.CONTENT_URI", null));
    public static final String DEVICESETUP_ACCOUNTS_PROVIDERS_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.DeviceSetup.Accounts.PROVIDERS_ID", null);
    public static final String EMAIL_INTENTS_INBOX_CHANGED_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Intents.INBOX_CHANGED_ACTION", null);
    public static final String EMAIL_INTENTS_MESSAGE_IDS_EXTRA = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Intents.MESSAGE_IDS_EXTRA", null);
    public static final String EMAIL_INTENTS_MESSAGES_DELETED = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Intents.MESSAGES_DELETED", null);
    public static final String EMAIL_INTENTS_PENDING_MESSAGE_SEND = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Intents.PENDING_MESSAGE_SEND", null);
    public static final String EMAIL_INTENTS_TIMESTAMP_EXTRA = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Intents.TIMESTAMP_EXTRA", null);
    public static final String EMAIL_MESSAGE_ACCOUNT_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.ACCOUNT_ID", null);
    public static final Uri EMAIL_MESSAGE_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.CONTENT_URI", null));
    public static final String EMAIL_MESSAGE_DATE_SENT = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.DATE_SENT", null);
    public static final String EMAIL_MESSAGE_FROM = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.FROM", null);
    public static final String EMAIL_MESSAGE_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message._ID", null);
    public static final Uri EMAIL_MESSAGE_NEW_MESSAGES_URI = Uri.parse(ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.NEW_MESSAGES_URI", null));
    public static final String EMAIL_MESSAGE_PREVIEW = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.PREVIEW", null);
    public static final String EMAIL_MESSAGE_SUBJECT = ContactsConstantHelper.getContactConstants("com.motorola.blur.provider.Email.Message.SUBJECT", null);
    public static final String MESSAGING_CONSTANTS_MMS_RECEIVED_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.messaging.MessagingConstants.MMS_RECEIVED_ACTION", null);
    public static final String MESSAGING_CONSTANTS_SMS_RECEIVED_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.messaging.MessagingConstants.SMS_RECEIVED_ACTION", null);
    public static final String TELEPHONY_CANONICAL_ADDRESSES_COLUMNS_ADDRESS = ContactsConstantHelper.getContactConstants("android.provider.Telephony.CanonicalAddressesColumns.ADDRESS", null);
    public static final Uri TELEPHONY_MMS_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.CONTENT_URI", null));
    public static final String TELEPHONY_MMS_DATE = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.DATE", null);
    public static final String TELEPHONY_MMS_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms._ID", null);
    public static final Uri TELEPHONY_MMS_INBOX_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.Inbox.CONTENT_URI", null));
    public static final String TELEPHONY_MMS_INTENTS_DELETED_MMS_LIST = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.Intents.DELETED_MMS_LIST", null);
    public static final String TELEPHONY_MMS_INTENTS_MMS_DELETED_ACTION = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.Intents.MMS_DELETED_ACTION", null);
    public static final Uri TELEPHONY_MMS_SENT_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.Sent.CONTENT_URI", null));
    public static final Uri TELEPHONY_MMS_SMS_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.MmsSms.CONTENT_URI", null));
    public static final String TELEPHONY_MMS_SUBJECT = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.SUBJECT", null);
    public static final String TELEPHONY_MMS_SUBJECT_CHARSET = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.SUBJECT_CHARSET", null);
    public static final String TELEPHONY_MMS_THREAD_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.THREAD_ID", null);
    public static final String TELEPHONY_SMS_ADDRESS = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.ADDRESS", null);
    public static final String TELEPHONY_SMS_BODY = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.BODY", null);
    public static final Uri TELEPHONY_SMS_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.CONTENT_URI", null));
    public static final String TELEPHONY_SMS_DATE = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.DATE", null);
    public static final String TELEPHONY_SMS_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms._ID", null);
    public static final Uri TELEPHONY_SMS_INBOX_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.Inbox.CONTENT_URI", null));
    public static final String TELEPHONY_SMS_INTENTS_DELETED_SMS_LIST = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.Intents.DELETED_SMS_LIST", null);
    public static final String TELEPHONY_SMS_INTENTS_MMS_INSERTED_ACTION = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Mms.Intents.MMS_INSERTED_ACTION", null);
    public static final String TELEPHONY_SMS_INTENTS_SMS_DELETED_ACTION = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.Intents.SMS_DELETED_ACTION", null);
    public static final String TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.Intents.SMS_INSERTED_ACTION", null);
    public static final String TELEPHONY_SMS_PERSON_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.PERSON_ID", null);
    public static final Uri TELEPHONY_SMS_SENT_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.Sent.CONTENT_URI", null));
    public static final String TELEPHONY_SMS_SORT_INDEX = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.SORT_INDEX", null);
    public static final String TELEPHONY_SMS_SUBJECT = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.SUBJECT", null);
    public static final String TELEPHONY_SMS_THREAD_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Sms.THREAD_ID", null);
    public static final Uri TELEPHONY_THREADS_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("android.provider.Telephony.Threads.CONTENT_URI", null));
    public static final String TELEPHONY_THREADS_DATE = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Threads.DATE", null);
    public static final String TELEPHONY_THREADS_ID = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Threads._ID", null);
    public static final String TELEPHONY_THREADS_RECIPIENT_IDS = ContactsConstantHelper.getContactConstants("android.provider.Telephony.Threads.RECIPIENT_IDS", null);
    public static final Uri VVMUTIL_VVM_CONTENT_URI = Uri.parse(ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_CONTENT_URI", null));
    public static final String VVMUTIL_VVM_DELETE_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_DELETE_ACTION", null);
    public static final String VVMUTIL_VVM_FLEX_VARIABLE = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_FLEX_VARIABLE", null);
    public static final String VVMUTIL_VVM_ID = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_ID", null);
    public static final String VVMUTIL_VVM_MAIN_ACTIVITY_NAME = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_MAIN_ACTIVITY_NAME", null);
    public static final String VVMUTIL_VVM_MSG_IDS = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_MSG_IDS", null);
    public static final String VVMUTIL_VVM_PACKAGE_NAME = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_PACKAGE_NAME", null);
    public static final String VVMUTIL_VVM_PHONE_NUMBER = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_PHONE_NUMBER", null);
    public static final String VVMUTIL_VVM_RECEIVE_ACTION = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_RECEIVE_ACTION", null);
    public static final String VVMUTIL_VVM_TIME = ContactsConstantHelper.getContactConstants("com.motorola.blur.util.VVMUtil.VVM_TIME", null);
    
    
    /**
     * The constructor is private and every member is static, so the class is only used through
     * static calls.
     */
    private PhoenixCompliantHelper() {
    };

    
	/**
	 * call BlurProviderCache.getProviderId() method by Java Reflection 
	 */
	public static long blurProviderCacheGetProviderId(Context mContext, long accountId) {
		// Starts at 0 and is replaced only by a successful invoke, so callers get 0 whenever any
		// reflection step fails.
		Long retObject = new Long(0);
        try {                   
        	// The class and both methods are looked up again on every call, because nothing is
        	// cached between calls.
        	Class<?> blurProviderCacheClass = Class.forName("com.motorola.blur.util.cache.BlurProviderCache");
        	Class<?>[] paramTypes1 = {Context.class}; 
        	// getDeclaredMethod finds only methods declared directly on BlurProviderCache, not
        	// inherited ones; setAccessible lets non-public methods be called as well.
        	Method meth1 = blurProviderCacheClass.getDeclaredMethod("singleton", paramTypes1);
        	meth1.setAccessible(true);
        	// singleton(Context) is invoked with a null receiver, which works only because it is
        	// static; the instance it returns is then the receiver for getProviderId.
        	Object blurProviderCacheInstance = meth1.invoke(null, mContext);
        	
        	Class<?>[] paramTypes2 = {long.class};
			Method meth2 = blurProviderCacheClass.getDeclaredMethod("getProviderId", paramTypes2);
			meth2.setAccessible(true);
        	// Method.invoke boxes a primitive long return value into a Long, which is why the
        	// result is cast to Long rather than long.
        	retObject = (Long)meth2.invoke(blurProviderCacheInstance, accountId);
        	
        	Log.d(TAG, "call BlurProviderCache.getProviderId() successful by Java Reflection, provider Id = " 
        			+ retObject.longValue());
        	
        } catch (Exception e) {
        	Log.w(TAG, "failed to call BlurProviderCache.getProviderId() by Java Reflection.");
        	e.printStackTrace();
		}        
        return retObject.longValue();
	}
	
	/**
	 * Holds one lazily created Looper that all callers share, backed by a HandlerThread that
	 * nothing here ever quits.
	 */
	public final static class MyLooper {        
		private static Looper sLooper;        
	    /**
	     * synchronized so that two threads calling this at the same time for the first time cannot
	     * each start their own HandlerThread.
	     */
	    public static synchronized Looper singleton() {
              if (sLooper == null) {
                  // The thread is named after this nested class and runs at background priority.
                  HandlerThread observerThread = new HandlerThread(MyLooper.class.getName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
                  observerThread.start();
                  // getLooper blocks until the newly started thread has prepared its Looper, so
                  // the value stored here is never null once start has succeeded.
                  sLooper = observerThread.getLooper();
              }
              return sLooper;
	    }
	}
	
	/**
	 * build a value list in parentheses separated with comma, 
	 * e.g. a string list could be (str1,str2,str3.................)
	 */
	public final static String buildValueList(Collection<?> values) {
        // A null or empty collection yields the bare string "()" and no quoting work is done.
        if (values == null || values.isEmpty()) {
            return "()";
        }

        // 80 is only the starting capacity; the builder grows as needed.
        final StringBuilder expression = new StringBuilder(80);
        expression.append('(');
        for (Object value : values) {
            // A length above 1 means at least one value follows the opening parenthesis, so a
            // comma is needed; for example [3, "a'b"] becomes (3,'a''b').
            if (expression.length() > 1) {
                expression.append(',');
            }
            // Any Number is written with its toString form and no quotes, so 7L and 2.5 appear as
            // 7 and 2.5.
            if (value instanceof Number) {
                expression.append(value);
            } else {
                // Every other value is converted with toString, wrapped in single quotes and has
                // embedded single quotes doubled, so elements must not be null.
                DatabaseUtils.appendEscapedSQLString(expression, value.toString());
            }
        }
        expression.append(')');

        return expression.toString();
    }
	
	/**
	 * call DeviceSetup.getProviderName() method by Java Reflection
	 */
	public static String deviceSetupGetProviderName(ContentResolver cr, long providerId) {
		// Stays null when reflection fails, so null means either a failure or a null name returned
		// by getProviderName.
		String retObject = null;
        try {
        	Class<?> deviceSetupClass = Class.forName("com.motorola.blur.provider.DeviceSetup");
        	// The parameter types must match exactly; the long providerId is boxed by invoke and
        	// unboxed for the primitive long parameter.
        	Class<?>[] paramTypes = {ContentResolver.class,long.class}; 
        	Method meth = deviceSetupClass.getDeclaredMethod("getProviderName", paramTypes);
        	meth.setAccessible(true);
        	// Invoked with a null receiver because getProviderName is looked up as a static
        	// method.
        	retObject = (String)meth.invoke(null, cr, providerId);
        	Log.d(TAG, "call DeviceSetup.getProviderName() method successfully by Java Reflection, provider name = " 
        			+ retObject);
        } catch (Exception e) {
        	Log.w(TAG, "failed to call DeviceSetup.getProviderName() method by Java Reflection.");
        	e.printStackTrace();
		}
        return retObject;        
	}
	
	/**
	 * call EncodedStringValue method by Java Reflection
	 */
	public static String EncodedStringValue(int charset, String  rawString) {
        // Returns null when any step fails, so callers cannot tell a failure apart from a null
        // decoded string.
        String retObject = null;
        try {
        	Class<?> pduPersisterClass = Class.forName("com.google.android.mms.pdu.PduPersister");
        	Class<?>[] paramTypes = {String.class};
        	// The static PduPersister.getBytes turns rawString into the byte array that the
        	// EncodedStringValue constructor expects.
        	Method meth = pduPersisterClass.getDeclaredMethod("getBytes", paramTypes);
        	meth.setAccessible(true);
        	byte[] byteData = (byte[])meth.invoke(null, rawString);
        	
        	Class<?> encodedStringValueClass = Class.forName("com.google.android.mms.pdu.EncodedStringValue");
        	
        	Class<?>[] paramTypes1 = {int.class, byte[].class};
        	// getConstructor, unlike getDeclaredMethod, only finds public constructors, so this
        	// needs a public (int, byte[]) constructor.
        	Constructor<?> ct = encodedStringValueClass.getConstructor(paramTypes1);
        	// charset is boxed into an Integer for newInstance and unboxed back into the int
        	// parameter.
        	Object obj = ct.newInstance(charset,byteData);
        	
        	// Passing null as the parameter-type array asks for the no-argument getString.
        	Method meth2 = encodedStringValueClass.getDeclaredMethod("getString", null);
        	meth2.setAccessible(true);
        	// A null argument array is treated as no arguments, which matches the no-argument
        	// getString found above.
        	retObject = (String)meth2.invoke(obj, null);  
        	Log.d(TAG, "call EncodedStringValue method successfully by Java Reflection, data = " 
        			+ retObject);
        } catch (Exception e) {
        	Log.w(TAG, "failed to call EncodedStringValue method by Java Reflection.");
        	e.printStackTrace();
		}
        return retObject;
        
	}

	/**
	 * replaces parts of the string according to each regex key of the map with its value
	 */
	public static String replace(String str, Map<String, String> regexMap) {
        // If either str or regexMap is null, str is returned unchanged.
        String resultStr = str;
        if (resultStr != null && regexMap != null) {
            // Entries are applied one after another in the map's iteration order, each working on
            // the previous result; with the order a→b then b→c, the input "a" ends as "c".
            for (Iterator iter = regexMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String keyRegex = (String) entry.getKey();
                // TextUtils.isEmpty is true for both null and empty keys, and such entries are
                // skipped.
                if (TextUtils.isEmpty(keyRegex)) {
                    continue;
                }
                
                String value = (String) entry.getValue();
                // Entries with a null replacement are skipped instead of being passed to
                // replaceAll.
                if (value == null) {
                	continue;
                }
                
                // The key is compiled as a regular expression and the value uses replaceAll
                // replacement syntax, so $ and backslash are special in it; an invalid pattern
                // throws PatternSyntaxException to the caller.
                resultStr = resultStr.replaceAll(keyRegex, value);
            }
        }
        return resultStr;
	}
	
	/**
	 * call SystemProperties.getBoolean() method by Java Reflection
	 */
	public static boolean systemPropertiesGetBoolean(String key, boolean def) {
        // Stays false unless the invoke succeeds; def only affects the result when the platform
        // call itself is reached.
        Boolean retObject = new Boolean(false);
        try {
        	Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
        	Class<?>[] paramTypes = {String.class, boolean.class}; 
        	Method meth = systemPropertiesClass.getDeclaredMethod("getBoolean", paramTypes);
        	meth.setAccessible(true);
        	// key and def are forwarded unchanged to the static getBoolean, and its Boolean result
        	// is unboxed on return.
        	retObject = (Boolean)meth.invoke(null, key, def);
        	Log.d(TAG, "call SystemProperties.getBoolean() method succussfully by Java Reflection, key = " 
        			+ key + "value = " + retObject.booleanValue());
        } catch (Exception e) {
        	Log.w(TAG, "failed to call SystemProperties.getBoolean() method by Java Reflection.");
        	e.printStackTrace();
		}
        return retObject.booleanValue();
	}
	
	/**
	 * this function resembles VVMUtil.isVVMEnabled()
	 */
	public static boolean vvmUtilIsVVMEnabled(Context context) {
		// The result is true only when the component's state is exactly
		// COMPONENT_ENABLED_STATE_ENABLED; DEFAULT, DISABLED and the other states all give false.
		boolean res = false;
		try {
			// getComponentEnabledSetting reports DEFAULT for a component whose state was never
			// changed at runtime, so a component enabled only in its manifest is reported here as
			// not enabled.
			int enabledSetting =
			context.getPackageManager().getComponentEnabledSetting(
					new ComponentName(VVMUTIL_VVM_PACKAGE_NAME, VVMUTIL_VVM_MAIN_ACTIVITY_NAME));
			Log.d(TAG, "isVVMEnabled : Application Enabled Setting = " + enabledSetting);
			res = (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ? true
					: false;
		} catch (IllegalArgumentException e) {
			Log.d(TAG, e + "isVVMEnabled Caught Excetion: ");
		}
		return res;
	}
	
}
