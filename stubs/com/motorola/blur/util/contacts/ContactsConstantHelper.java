/*
 * Stand-in for the device's contacts constant helper. A fully qualified constant name
 * (package.Class.Nested.FIELD) is resolved against the running framework's classes by reflection;
 * names the framework lacks come from DEVICE_VALUES, a small table of this device's values.
 */
package com.motorola.blur.util.contacts;

import java.util.HashMap;
import java.util.Map;

public final class ContactsConstantHelper {

    private static final Map<String, String> DEVICE_VALUES = new HashMap<String, String>();

    static {
        final String[][] values = {
            {"com.android.internal.telephony.CallerInfo.PRIVATE_NUMBER", "-2"},
            {"com.android.internal.telephony.CallerInfo.UNKNOWN_NUMBER", "-1"},
            {"com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions.QUERY_LIMIT", "limit"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.ACTION_MESSAGES_AVAILABLE", "com.motorola.blur.contacts.MESSAGES_AVAILABLE"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.ACTION_MESSAGES_DELETED", "com.motorola.blur.contacts.MESSAGES_DELETED"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.CALLLOG_LONG_ID", "calllog_id"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.CURRENT_ID", "current_id"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.DELETED_CALLLOG_LIST", "deleted_calllog_list"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.EXTRA_ACTION", "extra_action"},
            {"com.motorola.blur.provider.contacts.Intents.MessageWatcher.EXTRA_BUNDLE", "extra_bundle"},
            {"com.motorola.blur.provider.DeviceSetup.Accounts.CONTENT_URI", "content://com.motorola.blur.setup/accounts"},
            {"com.motorola.blur.provider.DeviceSetup.Accounts.PROVIDERS_ID", "providers_id"},
            {"com.motorola.blur.provider.Email.Intents.INBOX_CHANGED_ACTION", "com.motorola.blur.email.INBOX_CHANGED"},
            {"com.motorola.blur.provider.Email.Intents.MESSAGE_IDS_EXTRA", "message_ids"},
            {"com.motorola.blur.provider.Email.Intents.MESSAGES_DELETED", "com.motorola.blur.email.MESSAGES_DELETED"},
            {"com.motorola.blur.provider.Email.Intents.PENDING_MESSAGE_SEND", "com.motorola.blur.email.PENDING_MESSAGE_SEND"},
            {"com.motorola.blur.provider.Email.Intents.TIMESTAMP_EXTRA", "timestamp"},
            {"com.motorola.blur.provider.Email.Message.ACCOUNT_ID", "account_id"},
            {"com.motorola.blur.provider.Email.Message.CONTENT_URI", "content://com.motorola.blur.email/message"},
            {"com.motorola.blur.provider.Email.Message.DATE_SENT", "date_sent"},
            {"com.motorola.blur.provider.Email.Message.FROM", "from_address"},
            {"com.motorola.blur.provider.Email.Message._ID", "_id"},
            {"com.motorola.blur.provider.Email.Message.NEW_MESSAGES_URI", "content://com.motorola.blur.email/message/new"},
            {"com.motorola.blur.provider.Email.Message.PREVIEW", "preview"},
            {"com.motorola.blur.provider.Email.Message.SUBJECT", "subject"},
            {"com.motorola.blur.messaging.MessagingConstants.MMS_RECEIVED_ACTION", "com.motorola.blur.messaging.MMS_RECEIVED"},
            {"com.motorola.blur.messaging.MessagingConstants.SMS_RECEIVED_ACTION", "com.motorola.blur.messaging.SMS_RECEIVED"},
            {"android.provider.Telephony.Mms.Intents.DELETED_MMS_LIST", "deleted_mms_list"},
            {"android.provider.Telephony.Mms.Intents.MMS_DELETED_ACTION", "android.provider.Telephony.MMS_DELETED"},
            {"android.provider.Telephony.Mms.Intents.MMS_INSERTED_ACTION", "android.provider.Telephony.MMS_INSERTED"},
            {"android.provider.Telephony.Sms.Intents.DELETED_SMS_LIST", "deleted_sms_list"},
            {"android.provider.Telephony.Sms.Intents.SMS_DELETED_ACTION", "android.provider.Telephony.SMS_DELETED"},
            {"android.provider.Telephony.Sms.Intents.SMS_INSERTED_ACTION", "android.provider.Telephony.SMS_INSERTED"},
            {"android.provider.Telephony.Sms.PERSON_ID", "person_id"},
            {"android.provider.Telephony.Sms.SORT_INDEX", "sort_index"},
            {"com.motorola.blur.util.VVMUtil.VVM_CONTENT_URI", "content://com.motorola.blur.vvm/voicemail"},
            {"com.motorola.blur.util.VVMUtil.VVM_DELETE_ACTION", "com.motorola.blur.vvm.VVM_DELETE"},
            {"com.motorola.blur.util.VVMUtil.VVM_FLEX_VARIABLE", "vvm_enabled"},
            {"com.motorola.blur.util.VVMUtil.VVM_ID", "_id"},
            {"com.motorola.blur.util.VVMUtil.VVM_MAIN_ACTIVITY_NAME", "com.motorola.blur.vvm.VvmMainActivity"},
            {"com.motorola.blur.util.VVMUtil.VVM_MSG_IDS", "vvm_msg_ids"},
            {"com.motorola.blur.util.VVMUtil.VVM_PACKAGE_NAME", "com.motorola.blur.vvm"},
            {"com.motorola.blur.util.VVMUtil.VVM_PHONE_NUMBER", "phone_number"},
            {"com.motorola.blur.util.VVMUtil.VVM_RECEIVE_ACTION", "com.motorola.blur.vvm.VVM_RECEIVE"},
            {"com.motorola.blur.util.VVMUtil.VVM_TIME", "time"},
        };
        for (String[] value : values) {
            DEVICE_VALUES.put(value[0], value[1]);
        }
    }

    private ContactsConstantHelper() {
    }

    /**
     * Returns the value of the named constant as a string: the framework's field where a class
     * holds it (nested classes are tried with '$'), else the device table's value, else def.
     */
    public static String getContactConstants(String name, String def) {
        final int dot = name.lastIndexOf('.');
        final String field = name.substring(dot + 1);
        String className = name.substring(0, dot);
        while (className.indexOf('.') > 0) {
            try {
                final Object value = Class.forName(className).getField(field).get(null);
                return value == null ? def : value.toString();
            } catch (ClassNotFoundException e) {
                final int last = className.lastIndexOf('.');
                className = className.substring(0, last) + '$' + className.substring(last + 1);
            } catch (ReflectiveOperationException e) {
                break;
            }
        }
        final String value = DEVICE_VALUES.get(name);
        return value == null ? def : value;
    }
}
