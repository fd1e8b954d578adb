/*
 * Turns rows of the MMS inbox into communication-history values and removes history rows for
 * deleted MMS messages. The constructor gives AbstractObserver the inbox URI, the projection and
 * the date column, and fixes the kind (3) and mime type in the shared mAV value. handle just
 * forwards to onChange. fillValues reads one row of sMmsProjection, finds the sender through the
 * row's thread and lookupAddress, matches the sender to a person, then copies ids, date and
 * subject into mAV. deleteValues uses the same mime type and kind to pick the history rows it
 * deletes.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.service.R;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

import java.util.ArrayList;

// Tracks updates to message table
public class MmsObserver extends AbstractObserver {
	
	/** Column indexes for the sMmsProjection */
	static final int sMmsIdColumn = 0;
	/**
	 * These indexes must follow the order of sMmsProjection; moving a column in one without the
	 * other makes fillValues read the wrong column.
	 */
	static final int sMmsThreadIdColumn = 1;
	static final int sMmsSubjectColumn = 2;
	static final int sMmsDateColumn = 3;
	static final int sMmsSubjectCharsetColumn = 4;
	
	/** message table query projection */
	static final String[] sMmsProjection = 
	{
		"_id", 
		PhoenixCompliantHelper.TELEPHONY_MMS_THREAD_ID, 
		PhoenixCompliantHelper.TELEPHONY_MMS_SUBJECT, 
		PhoenixCompliantHelper.TELEPHONY_MMS_DATE,
		PhoenixCompliantHelper.TELEPHONY_MMS_SUBJECT_CHARSET
	};

	/**
	 * Create a message table observer
	 * @param c the context of the message database
	 */
	public MmsObserver(Context c) 
	{
		super(c, PhoenixCompliantHelper.TELEPHONY_MMS_INBOX_CONTENT_URI, sMmsProjection, 
				PhoenixCompliantHelper.TELEPHONY_MMS_DATE, PhoenixCompliantHelper.TELEPHONY_MMS_DATE);
		// Kind 3 marks MMS rows; deleteValues matches data1 against the string "3", so both must
		// change together.
		mAV.mKind = 3;
		mAV.mDataMimeType = "vnd.android.cursor.item/blur_communication_history";
		// MMS rows carry only a subject, so the body stays null for every filled row.
		mAV.mBody = null;
	}
	
	@Override
	protected void handle(BlurDataWatcherService.Mode mMode, Intent intent)
	{		
		Log.d(TAG, "handle MmsObserver");
		this.onChange(mMode, intent);
		return;
	}
	
	@Override
	protected boolean fillValues(Cursor mms)
	{
		String number = null;
		long date = 0;
		// The MMS row holds no sender address, so the thread with this id is queried with
		// simple=true for its recipient ids and date.
		long threadId = mms.getLong(sMmsThreadIdColumn);
		
		ContentResolver resolver = mContext.getContentResolver();
		
		Uri.Builder builder = PhoenixCompliantHelper.TELEPHONY_THREADS_CONTENT_URI.buildUpon();
		builder.appendQueryParameter("simple", "true");
		
        Cursor c = null;
        try 
        {
            c = resolver.query(builder.build(), 
            		new String[] {PhoenixCompliantHelper.TELEPHONY_THREADS_RECIPIENT_IDS,PhoenixCompliantHelper.TELEPHONY_THREADS_DATE},
                    PhoenixCompliantHelper.TELEPHONY_THREADS_ID + "=?", 
                    new String[] {String.valueOf(threadId)}, null);

            if (c != null)
            {
                // Only the first thread row with non-null recipient ids is used: its date becomes
                // mDate and its first recipient becomes the sender.
                while (c.moveToNext())
                {
                    String recipientIds = c.getString(c.getColumnIndex(PhoenixCompliantHelper.TELEPHONY_THREADS_RECIPIENT_IDS));
                    
                    if (recipientIds == null) continue;
                    
                	date = c.getLong(c.getColumnIndex(PhoenixCompliantHelper.TELEPHONY_THREADS_DATE));
                    
                    number = lookupAddress(resolver, recipientIds);
        			break;
                }
            }
        } 
        catch (Exception e) 
        {
            // A failed query is only logged; number stays null, so the row is dropped below.
            Log.w(TAG, e);
        }
        finally 
        {
            if (c != null)
            {
                c.close();
            }
        }
        if (number == null)
        {
        	return false;
        }
        
		// Results SOURCE_EMAIL and SOURCE_PHONE set mType, and 0 drops the row; any other result keeps
		// mType from the last filled row.
		switch (findPerson(number, SOURCE_EMAIL | SOURCE_PHONE))
		{
		case SOURCE_EMAIL:
			mAV.mType = 2;
			break;
		case SOURCE_PHONE:
			mAV.mType = 1;
			break;
		case 0:
			Log.w(TAG, "Can't find MMS from: " + number);
			return false;
		}
		
		// The charset is read even when the subject is null, but only a non-null subject is
		// decoded with it.
		int charset = mms.getInt(sMmsSubjectCharsetColumn);
		String subject = mms.getString(sMmsSubjectColumn);
		if (subject != null)
		{
			subject = PhoenixCompliantHelper.EncodedStringValue(charset, subject);
		}
	
		
		mAV.mForiegnId1 = threadId;				/** Thread id for the mms message */
		mAV.mForiegnId2 = mms.getLong(sMmsIdColumn);		/** Table ID of the MMS message*/
		
		mAV.mTitle = number;				/** From */
		mAV.mDate = date;					/** thread date */
		mAV.mSubject = subject;				/** Message subject */
		// A null or empty subject is replaced with the mms_body string resource.
		if (TextUtils.isEmpty(mAV.mSubject))
		{
			mAV.mSubject = mContext.getResources().getString(R.string.mms_body);
		}
		
		return true;
	}

	/**
	 * Resolves a recipient-ids string to an address by querying the canonical-address path for the
	 * first id and returning column 0 of the first row. It returns null when no row comes back, or
	 * when parsing or the query throws.
	 */
	private String lookupAddress(ContentResolver resolver, String recip) {
        Cursor canonical = null;
        String number = null;

        try {
        	// Several ids are separated by spaces, so "12 15" becomes "12". A space at index 0 is
        	// not cut, and parseLong then fails into the catch.
        	int space = recip.indexOf(' ');
        	if (space > 0)
        	{
        		recip = recip.substring(0,space);
        	}
        	// recipient ids are canonical ids unless they contain a space in which case they
        	// are multiple ids.
			long id = Long.parseLong(recip);
			
			Uri uri = 
				PhoenixCompliantHelper.TELEPHONY_MMS_SMS_CONTENT_URI.buildUpon().appendPath("canonical-address").appendPath(Long.toString(id)).build();
			
			String[] projection = { PhoenixCompliantHelper.TELEPHONY_CANONICAL_ADDRESSES_COLUMNS_ADDRESS };
			
			canonical = resolver.query(uri, projection, null, null, null);
			
			if (canonical != null && canonical.moveToFirst()) {
				number = canonical.getString(0);
			}
			
        } 
        catch (Throwable tr) 
        {
        	Log.w(TAG, tr + "Unable to lookup canonical address for " + recip );
        } 
        finally 
        {
        	if (canonical != null)
        	{
        		canonical.close();
        	}
        }
        return number;
	}

	@Override
	protected boolean deleteValues(Bundle bundle) 
	{
		
		// Each list element is a Bundle that carries the deleted message's MMS id.
		ArrayList<Parcelable> array = bundle.getParcelableArrayList(PhoenixCompliantHelper.TELEPHONY_MMS_INTENTS_DELETED_MMS_LIST);
		if (array != null && array.size() > 0)
		{
			ArrayList<Long> ids = new ArrayList<Long>(array.size());
			for (int i = 0; i < array.size(); i++)
			{
				ids.add(((Bundle)array.get(i)).getLong(PhoenixCompliantHelper.TELEPHONY_MMS_ID));
			}
			
			Uri.Builder builder = DataCollector.Data.CONTENT_URI.buildUpon();		
			builder.appendQueryParameter("moto_historydata", "true");
			
			StringBuilder query = new StringBuilder();
			// History rows are deleted only if they have the shared mime type, kind 3 in data1,
			// and a data6 value among the collected ids.
			query.append("mimetype=? AND data1=? AND data6 IN ").append(PhoenixCompliantHelper.buildValueList(ids));
			String[] selectionArg = new String[2];
			selectionArg [0] = "vnd.android.cursor.item/blur_communication_history";
			selectionArg [1] = Integer.toString(3);

			int deleted = mContext.getContentResolver().delete(builder.build(), query.toString(), selectionArg);

			// The result is true only when at least one history row was removed; a null or empty
			// list returns false without touching the provider.
			return deleted > 0;
		}
		return false;
	}
}
