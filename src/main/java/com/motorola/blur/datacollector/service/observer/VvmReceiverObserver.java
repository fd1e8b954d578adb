/*
 * Turns visual-voicemail rows into communication-history values (kind 7) and removes history rows
 * for deleted voicemails. fillValues matches the row's phone number only against phone sources,
 * and it fills the message id, time and a fixed type of 0. deleteValues reads the deleted ids from
 * a long array, not a list of bundles, and builds the same kind of provider delete as the message
 * observers.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

import java.util.ArrayList;

public class VvmReceiverObserver extends AbstractObserver {
	/** Column indexes for the sVvmProjection */
	static final int sVvmIdColumn = 0;
	/**
	 * These indexes must match the order of sVvmProjection.
	 */
	static final int sVvmPhoneNumColumn = 1;
	static final int sVvmTimeColumn = 2;
	
	/** vvm table query projection */
	static String[] sVvmProjection = 
		{PhoenixCompliantHelper.VVMUTIL_VVM_ID, 
		PhoenixCompliantHelper.VVMUTIL_VVM_PHONE_NUMBER, 
		PhoenixCompliantHelper.VVMUTIL_VVM_TIME};

	/**
	 * Create a vvm table observer
	 * @param c the context of the vvm database
	 */
	public VvmReceiverObserver(Context c) 
	{
		super(c, PhoenixCompliantHelper.VVMUTIL_VVM_CONTENT_URI, sVvmProjection, 
				PhoenixCompliantHelper.VVMUTIL_VVM_TIME, PhoenixCompliantHelper.VVMUTIL_VVM_TIME);
		// Kind 7 must agree with the "7" that deleteValues matches in data1.
		mAV.mKind = 7;
		mAV.mDataMimeType = "vnd.android.cursor.item/blur_communication_history";
		mAV.mSubject = null;
	}
	
	@Override
	protected void handle(BlurDataWatcherService.Mode mMode, Intent intent)
	{		
		Log.d(TAG, "handle VvmReceiverObserver");
		this.onChange(mMode, intent);
		return;
	}
	
	@Override
	protected boolean fillValues(Cursor vvm)
	{
		boolean value = false;
		
		String phoneNum = vvm.getString(sVvmPhoneNumColumn);
		
		if (TextUtils.isEmpty(phoneNum))
		{
			return value;
		}

		// Only phone matching is tried. When there is no match, the contact and foreign ids are
		// cleared so the reused mAV keeps no stale ids from an earlier row.
		if (findPerson(phoneNum, SOURCE_PHONE) == 0)
		{
			mAV.mRawContactId = 0;
			mAV.mForiegnId1 = 0;
			mAV.mForiegnId2 = 0;
			mAV.mForiegnId3 = 0;
			return value;
		}
		
		mAV.mTitle = phoneNum;					/** for vvm Message - From */
		mAV.mDate = vvm.getLong(sVvmTimeColumn);/** vvm message date */
		mAV.mBody = null;						/** vvm message body */
		
		mAV.mForiegnId1 = 0; 						/** Thread id for the vvm message */
		mAV.mForiegnId2 = vvm.getLong(sVvmIdColumn);/** Table ID of the vvm message*/
		mAV.mForiegnId3 = 0;
		
		// Voicemail rows always use type 0, so no email or phone source is recorded.
		mAV.mType = 0;
		
		value = true;
		return value;
	}
	
	@Override
	protected boolean deleteValues(Bundle bundle) 
	{
		// A null or empty id array returns false without a provider call.
		long[] ids = bundle.getLongArray(PhoenixCompliantHelper.VVMUTIL_VVM_MSG_IDS);
		if (ids != null && ids.length > 0)
		{
			ArrayList<Long> temp = new ArrayList<Long>(ids.length);
			for (long id : ids)
			{
				temp.add(id);
			}
			
			Uri.Builder builder = DataCollector.Data.CONTENT_URI.buildUpon();		
			builder.appendQueryParameter("moto_historydata", "true");
			
			StringBuilder query = new StringBuilder();
			query.append("mimetype=? AND data1=? AND data6 IN ").append(PhoenixCompliantHelper.buildValueList(temp));
			String[] selectionArg = new String[2];
			selectionArg [0] = "vnd.android.cursor.item/blur_communication_history";
			// Only history rows with kind 7 in data1 and a data6 value among the given voicemail
			// ids are deleted.
			selectionArg [1] = Integer.toString(7);

			int deleted = mContext.getContentResolver().delete(builder.build(), query.toString(), selectionArg);
			
			return deleted > 0;
		}
		return false;
	}

}
