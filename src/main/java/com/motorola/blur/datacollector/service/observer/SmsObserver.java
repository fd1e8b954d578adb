/*
 * Turns rows of the SMS inbox into communication-history values (kind 2) and removes history rows
 * for deleted SMS messages. The constructor picks the date column from the show-network-time
 * setting. fillValues takes the sender address straight from the row, matches it to a person, and
 * copies date, subject, body and ids into the shared mAV. deleteValues builds a provider delete
 * from the ids in the deleted-SMS list. bMsgShowNetworkTime reads that setting as an integer flag.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.contracts.messaging.Provider;

import java.util.ArrayList;

// Tracks updates to message table
public class SmsObserver extends AbstractObserver {
	
	/** Column indexes for the sSmsProjection */
	static final int sSmsIdColumn = 0;
	/**
	 * This field is not final. Each constructor call sets it to 1 (date) or 6 (sort index), so the
	 * last observer created decides it for all instances.
	 */
	static int sSmsDateColumn;
	static final int sSmsAddressColumn = 2;
	static final int sSmsBodyColumn = 3;
	static final int sSmsThreadIdColumn = 4;
	static final int sSmsSubjectColumn = 5;
	
	/** message table query projection */
	static final String[] sSmsProjection = 
	{
		"_id", 
		PhoenixCompliantHelper.TELEPHONY_SMS_DATE, 
		PhoenixCompliantHelper.TELEPHONY_SMS_ADDRESS,
		PhoenixCompliantHelper.TELEPHONY_SMS_BODY,
		PhoenixCompliantHelper.TELEPHONY_SMS_THREAD_ID,
		PhoenixCompliantHelper.TELEPHONY_SMS_SUBJECT,
		PhoenixCompliantHelper.TELEPHONY_SMS_SORT_INDEX
	};

	/**
	 * Create a message table observer
	 * @param c the context of the message database
	 */
	public SmsObserver(Context c) 
	{
		super(c, PhoenixCompliantHelper.TELEPHONY_SMS_INBOX_CONTENT_URI, sSmsProjection, 
				PhoenixCompliantHelper.TELEPHONY_SMS_DATE, PhoenixCompliantHelper.TELEPHONY_SMS_DATE);
	
		// network time uses the date column, otherwise the sort index column
		sSmsDateColumn = bMsgShowNetworkTime(c) ? 1 : 6;
		mAV.mKind = 2;
		mAV.mDataMimeType = "vnd.android.cursor.item/blur_communication_history";
		mAV.mSubject = null;
	}
	
	@Override
	protected void handle(BlurDataWatcherService.Mode mMode, Intent intent)
	{		
		Log.d(TAG, "handle SmsObserver");
		this.onChange(mMode, intent);
		return;
	}
	
	@Override
	protected boolean fillValues(Cursor sms)
	{
		boolean value = false;
		
		// Unlike MMS, the SMS row itself holds the sender address, so no thread lookup is needed.
		String number = sms.getString(sSmsAddressColumn);
		
		// A row with a null or empty address is skipped.
		if (TextUtils.isEmpty(number))
		{
			return value;
		}

		// Results SOURCE_EMAIL and SOURCE_PHONE set mType, and 0 drops the row; any other result keeps
		// the previous mType.
		switch (findPerson(number, SOURCE_EMAIL | SOURCE_PHONE))
		{
		case SOURCE_EMAIL:
			mAV.mType = 2;
			break;
		case SOURCE_PHONE:
			mAV.mType = 1;
			break;
		case 0:
			return value;
		}
		
		mAV.mTitle = number;											/** for sms Message - From */
		// The date comes from whichever column the network-time setting selected in the
		// constructor.
		mAV.mDate = sms.getLong(sSmsDateColumn);	/** sms message date */
		mAV.mSubject = sms.getString(sSmsSubjectColumn);/** sms message subject */
		mAV.mBody = sms.getString(sSmsBodyColumn);		/** sms message body */
		
		mAV.mForiegnId1 = sms.getLong(sSmsThreadIdColumn);/** Thread id for the sms message */
		mAV.mForiegnId2 = sms.getLong(sSmsIdColumn);			/** Table ID of the sms message*/
		// The third foreign id is cleared on each row because mAV is reused across rows.
		mAV.mForiegnId3 = 0;
		
		value = true;
		return value;
	}

	@Override
	protected boolean deleteValues(Bundle bundle) 
	{
		
		ArrayList<Parcelable> array = bundle.getParcelableArrayList(PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_DELETED_SMS_LIST);
		if (array != null && array.size() > 0)
		{
			ArrayList<Long> ids = new ArrayList<Long>(array.size());
			for (int i = 0; i < array.size(); i++)
			{
				ids.add(((Bundle)array.get(i)).getLong(PhoenixCompliantHelper.TELEPHONY_SMS_ID));
			}
			
			Uri.Builder builder = DataCollector.Data.CONTENT_URI.buildUpon();		
			builder.appendQueryParameter("moto_historydata", "true");
			
			StringBuilder query = new StringBuilder();
			query.append("mimetype=? AND data1=? AND data6 IN ").append(PhoenixCompliantHelper.buildValueList(ids));
			
			String[] selectionArg = new String[2];
			selectionArg [0] = "vnd.android.cursor.item/blur_communication_history";
			// Kind 2 matches mKind, so only SMS history rows whose data6 is among the deleted ids
			// are removed.
			selectionArg [1] = Integer.toString(2);

			int deleted = mContext.getContentResolver().delete(builder.build(), query.toString(), selectionArg);
			
			return deleted > 0;
		}
		return false;
	}
	
	/**
	 * Reads the network-timestamp setting as an integer. A null value or a non-numeric value gives
	 * false, and any non-zero number gives true. For example "1" gives true, "0" gives false, and
	 * "abc" logs an error and gives false.
	 */
	public static boolean bMsgShowNetworkTime(Context c)
	{
		boolean ret = false;
		
		
		int data = 0;
		
		try
		{
			String str = Provider.getSettingValue("sms_mms_show_network_timestamp", c);
			if (str != null)
			{
				data = Integer.parseInt(str);
			}
			else
			{
				data = 0;
			}
		}
		catch (NumberFormatException e)
		{
			data = 0;
			Log.e(TAG, "get SMS_MMS_SHOW_NETWORK_TIMESTAMP failed!");
		}
	
		ret = data != 0 ? true : false;
		
		return ret;
	}
}
