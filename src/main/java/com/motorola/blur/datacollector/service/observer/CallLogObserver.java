/*
 * Records calls with numbers that match a phone contact as communication history, and removes
 * those records when calls are deleted. The call date is both the iterator and the sort column, so
 * each NEW pass picks up calls dated after the last stored date. fillValues skips unknown and
 * private numbers and numbers with no phone contact, then fills the shared holder with the call
 * type, date, number and call log _id. deleteValues removes history rows of this observer's
 * mimetype and kind, either all of them or only those whose data5 holds one of the given call log
 * ids.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

import java.util.ArrayList;

public class CallLogObserver extends AbstractObserver {

    /**
     * These indexes must follow the order of sCallLogProjection below, since fillValues reads the
     * cursor by position.
     */
    static final int sCallLogIdColumn = 0;
    static final int sCallLogNumberColumn = 1;
    static final int sCallLogTypeColumn = 2;
    static final int sCallLogDateColumn = 3;
    static final int sCallLogNumberTypeColumn = 4;
    static final int sCallLogNumberLabelColumn = 5;

    static final String[] sCallLogProjection = new String[] {
        CallLog.Calls._ID, // 0
        CallLog.Calls.NUMBER, // 1
        CallLog.Calls.TYPE, // 2
        CallLog.Calls.DATE, // 3
        CallLog.Calls.CACHED_NUMBER_TYPE, // 4
        CallLog.Calls.CACHED_NUMBER_LABEL // 5
    };

    /**
     * Constructor
     */
    public CallLogObserver(Context context) {
        super(context, CallLog.Calls.CONTENT_URI, sCallLogProjection, CallLog.Calls.DATE, CallLog.Calls.DATE);

        // Kind 4 and this mimetype are repeated as literals in the deleteValues selection
        // arguments, so both places must change together for deletes to match.
        mAV.mKind = 4;

        mAV.mDataMimeType = "vnd.android.cursor.item/blur_communication_history";

        mAV.mSubject = null;
    }

    @Override
    protected void handle(BlurDataWatcherService.Mode mode, Intent intent) {
        Log.d(TAG, "handle CallLogObserver");
        onChange(mode, intent);
    }

    @Override
    protected boolean fillValues(Cursor cursor) {
        boolean result = false;
        final String phoneNumber = cursor.getString(sCallLogNumberColumn);

        if (!phoneNumber.equals(PhoenixCompliantHelper.CALLERINFO_UNKNOWN_NUMBER)
                && !phoneNumber.equals(PhoenixCompliantHelper.CALLERINFO_PRIVATE_NUMBER)) {

            // get type label as displayed in call log UI
            final int type = cursor.getInt(sCallLogNumberTypeColumn);
            final String customLabel = cursor.getString(sCallLogNumberLabelColumn);
            ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(),
                    type, customLabel);

            // Only the phone lookup is tried; on success findPerson has already stored the raw
            // contact, data and contact ids in mAV.
            if (findPerson(phoneNumber, SOURCE_PHONE) == 0) {
                // If the contact from the call log is not in the user's contact
                // DB then don't record it in DataCollector.
                mAV.mRawContactId = 0;
                mAV.mForiegnId1 = 0;
                mAV.mForiegnId2 = 0;
                mAV.mForiegnId3 = 0;
                result = false;
                Log.d(TAG, "fillValues failed! Don't record unknown callers in Contacts");
            } else {
                mAV.mType = cursor.getInt(sCallLogTypeColumn);
                mAV.mTitle = phoneNumber;
                mAV.mDate = cursor.getLong(sCallLogDateColumn);
                mAV.mBody = phoneNumber;
                // onChange writes this call log _id into data5, the column that deleteValues
                // matches against.
                mAV.mForiegnId1 = cursor.getLong(sCallLogIdColumn);
                mAV.mForiegnId2 = 0;
                mAV.mForiegnId3 = 0;
                result = true;
            }

        } else {
            Log.d(TAG, "fillValues failed! UNKNOWN_NUMBER or PRIVATE_NUMBER");
        }

        return result;
    }

    @Override
    protected boolean deleteValues(Bundle data) {
        boolean deleted = false;
        final Uri dataUri = DataCollector.Data.CONTENT_URI;

        final ArrayList<Parcelable> alBundle = data
                .getParcelableArrayList(
                        PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_DELETED_CALLLOG_LIST);

        // A null or empty list deletes nothing and returns false.
        if ((alBundle != null) && (alBundle.size() > 0)) {
            final ArrayList<Long> callLogIds = new ArrayList<Long>(alBundle.size());
            // Each entry is cast to Bundle; a missing id key reads as 0 from Bundle.getLong.
            for (int i = 0; i < alBundle.size(); i++) {
                Bundle callLogBundle = (Bundle) alBundle.get(i);
                callLogIds.add(callLogBundle
                        .getLong(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_CALLLOG_LONG_ID));
            }

            // Get the first call log id from the alBundle array
            final Bundle firstCallLogBundle = (Bundle) alBundle.get(0);
            final Long firstCallLogId = firstCallLogBundle
                    .getLong(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_CALLLOG_LONG_ID);

            ContentResolver res = mContext.getContentResolver();
            StringBuilder dataSelection;
            // A first id of -1 deletes all call log items
            final long DELETE_ALL = -1L;
            // Only the first entry is checked for -1. When it matches, every history row with this
            // mimetype and kind 4 is deleted and the other ids are ignored. Otherwise, for
            // example, ids 12 and 15 delete only the rows whose data5 is 12 or 15.
            if (firstCallLogId.longValue() == DELETE_ALL) {
                dataSelection = new StringBuilder().append("mimetype")
                        .append("=?")
                        .append(" AND ")
                        .append("data1").append("=?");
            } else {
                dataSelection = new StringBuilder().append("mimetype")
                        .append("=?")
                        .append(" AND ")
                        .append("data1")
                        .append("=?")
                        .append(" AND ")
                        .append("data5")
                        .append(" IN ")
                        .append(PhoenixCompliantHelper.buildValueList(callLogIds));
            }
            final String whereClause = dataSelection.toString();
            final String deleteSelection[] = new String[] {
                    "vnd.android.cursor.item/blur_communication_history",
                    Integer.toString(4)
            };

            final Uri syncAdapter = dataUri.buildUpon()
                    .appendQueryParameter("moto_historydata", "true")
                    .build();

            // Call log item
            final int count = res.delete(syncAdapter, whereClause, deleteSelection);
            // True only if at least one row was removed; onChange logs a false result.
            deleted = count > 0;
        }
        return deleted;
    }
}
