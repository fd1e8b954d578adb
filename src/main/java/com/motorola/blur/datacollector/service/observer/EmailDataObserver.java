/*
 * Turns email activity into rows of the DataCollector data table, but only for addresses that
 * findPerson matches to a contact. handle reads a message-watcher action from the intent and looks
 * up its case code: inbound mail is read from the new-messages provider, starting after a mark
 * kept in shared preferences, and outbound mail is read from the intent's To, Cc and Bcc arrays.
 * Both paths fill the inherited mAV record, copy it into ContentValues and pass them to
 * insertOrUpdateDataRowWithLimitEmailData. That method keeps at most ten rows per mime type, kind
 * and contact data id, so mAV must be complete before it is called.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.datacollector.service.BlurDataWatcherService;
import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EmailDataObserver extends AbstractObserver {
    private static final String TAG = EmailDataObserver.class.getSimpleName();

    // Maximum number of history rows kept per contact data id and kind
    private static final long EMAIL_HISTORY_LIMIT = 10L;

    // Email View Column Index
    static final int sEmailIdColumn = 0;
    static final int sEmailFromColumn = 1;
    static final int sEmailDateColumn = 2;
    static final int sEmailPreviewColumn = 3;
    static final int sEmailSubjectColumn = 4;
    static final int sEmailAccountColumn = 5;

    /**
     * The order must match the sEmail...Column indexes above, because fillValues reads each cursor
     * column by position.
     */
    static final String[] sEmailProjection = new String[] {
            PhoenixCompliantHelper.EMAIL_MESSAGE_ID, // 0
            PhoenixCompliantHelper.EMAIL_MESSAGE_FROM, // 1
            PhoenixCompliantHelper.EMAIL_MESSAGE_DATE_SENT, // 2
            PhoenixCompliantHelper.EMAIL_MESSAGE_PREVIEW, // 3
            PhoenixCompliantHelper.EMAIL_MESSAGE_SUBJECT, // 4
            PhoenixCompliantHelper.EMAIL_MESSAGE_ACCOUNT_ID // 5
            };

    static final int EMAIL_NEW = 0;
    static final int EMAIL_DELETE = 1;
    static final int EMAIL_OUTBOUND = 2;
    /**
     * Maps a message-watcher action string to a case code for handle; an action that is not in the
     * map gives null here.
     */
    static final HashMap<String, Integer> sEmailDataIntentMap = new HashMap<String, Integer>();

    static {
        sEmailDataIntentMap.put(PhoenixCompliantHelper.EMAIL_INTENTS_PENDING_MESSAGE_SEND,
                EMAIL_OUTBOUND);
        sEmailDataIntentMap.put(PhoenixCompliantHelper.EMAIL_INTENTS_INBOX_CHANGED_ACTION,
                EMAIL_NEW);
        sEmailDataIntentMap
                .put(PhoenixCompliantHelper.EMAIL_INTENTS_MESSAGES_DELETED, EMAIL_DELETE);
    }

    public EmailDataObserver(final Context context) {
        super(context, PhoenixCompliantHelper.EMAIL_MESSAGE_NEW_MESSAGES_URI, sEmailProjection,
                PhoenixCompliantHelper.EMAIL_MESSAGE_ID,
                PhoenixCompliantHelper.EMAIL_MESSAGE_DATE_SENT);

        // This mime type is written to each row's mimetype column and is also part of the
        // history-limit selection, so rows of other types never count toward the limit; mType 0 is
        // stored in data8.
        mAV.mDataMimeType = "vnd.android.cursor.item/email_v2";
        mAV.mType = 0;
    }

    /**
     * Returns the text between the first openQuote and the next closeQuote after it, or the whole
     * string when either is missing; for "\"Sales\" <a@b>", quotes give Sales and angle brackets
     * give a@b, while a bare a@b comes back unchanged for both.
     */
    private String extractQuoted(String whole, char openQuote, char closeQuote) {
        int start = whole.indexOf(openQuote);
        if (start >= 0) {
            int stop = whole.indexOf(closeQuote, start + 1);
            if (stop > start) {
                return whole.substring(start + 1, stop);
            }
        }
        return whole;
    }

    @Override
    protected boolean fillValues(final Cursor items) {
        boolean found = false;

        // Inbound rows use kind 0 and outbound rows use kind 1, so the two keep separate ten-row
        // histories.
        mAV.mKind = 0;

        final String from = items.getString(sEmailFromColumn);
        if (TextUtils.isEmpty(from)) {
            return found;
        }

        final String name = extractQuoted(from, '\"', '\"');
        final String email = extractQuoted(from, '<', '>');

        Log.v(TAG, "From: " + from + " Name: " + name + " Email: " + email);
        // With no matching contact the ids are zeroed and false is returned, and the title, date,
        // subject and body are left as an earlier row set them.
        if (findPerson(email, SOURCE_EMAIL) == 0) {
            mAV.mRawContactId = 0L;
            mAV.mForiegnId1 = 0;
            mAV.mForiegnId2 = 0;
            mAV.mForiegnId3 = 0;
        } else {
            mAV.mTitle = name;
            mAV.mDate = items.getLong(sEmailDateColumn);
            mAV.mSubject = items.getString(sEmailSubjectColumn);
            mAV.mBody = items.getString(sEmailPreviewColumn);
            mAV.mForiegnId1 = items.getLong(sEmailAccountColumn);
            mAV.mForiegnId2 = items.getLong(sEmailIdColumn);

            // The account type is the first column of the account row for this message's account
            // id; it stays 0 when there is no row or the query throws.
            long accountType = 0;
            final Uri uri = ContentUris.withAppendedId(
                    PhoenixCompliantHelper.DEVICESETUP_ACCOUNTS_CONTENT_URI,
                    items.getLong(sEmailAccountColumn));
            final ContentResolver res = mContext.getContentResolver();
            Cursor providerCursor = null;
            try {
                providerCursor = res.query(uri, sProviderProjection, null, null, null);
                if (providerCursor != null && providerCursor.moveToFirst()) {
                    accountType = providerCursor.getLong(0);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (providerCursor != null) {
                    providerCursor.close();
                }
            }

            mAV.mForiegnId3 = accountType;
            found = true;
        }

        return found;
    }

    @Override
    protected boolean deleteValues(final Bundle bundle) {
        return true;
    }

    /**
     * Queries messages newer than the stored mark for mKey, writes a history row for each message
     * that fillValues accepts, and then moves the mark forward.
     */
    private void onInsertNewMSGData(final Intent intent) {
        Log.d(TAG, "start to onInsertNewMSGData:" + intent);
        final SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(mKey, 0);
        Log.d(TAG, mKey + ": lastUpdate=" + lastUpdate);

        final ContentResolver resolver = mContext.getContentResolver();
        // lastUpdate is bound to the single placeholder of mWhereRecent. This observer is never
        // built with an explicit recent clause, so the null branch is not taken.
        final String[] whereArgs = mIsExplicitWhereRecent ? null
                : new String[] {
                    Long.toString(lastUpdate)
                };
        Cursor items = null;
        try {
            items = resolver.query(mUri, mProjection, mWhereRecent, whereArgs, mSort);

            if (items != null) {
                final int numItems = items.getCount();
                Log.d(TAG, numItems + " new items since " + lastUpdate + " for " + mKey);
                if (numItems > 0) {
                    // newTime starts at lastUpdate and takes only larger iterator-column values,
                    // so the mark never moves backward; it is updated before fillValues, so
                    // rejected messages still advance it.
                    long newTime = lastUpdate;
                    final int timeColumn = items.getColumnIndexOrThrow(mTimeColumn);
                    final int iteratorColumn = items.getColumnIndexOrThrow(mIteratorColumn);
                    while (items.moveToNext()) {
                        final long msgTime = items.getLong(timeColumn);
                        final long msgN = items.getLong(iteratorColumn);
                        // mDate is set from the time column before fillValues runs, so a row that
                        // fillValues does not overwrite still has this message's time.
                        mAV.mDate = msgTime;
                        if (!mIsExplicitWhereRecent && (newTime < msgN)) {
                            newTime = msgN;
                        }
                        if (!fillValues(intent, items)) {
                            Log.d(TAG, "fillValues failed");
                            continue;
                        }

                        // Column layout: data1 kind, data4 timestamp, data2 subject, data3
                        // preview, data5 account id, data6 message id, data7 account type, data8
                        // type, data10 hour of day, data16 only when mSpecial is set.
                        final ContentValues values = new ContentValues();
                        try {
                            values.put("data11", mAV.mRawContactId);
                            values.put("mimetype", mAV.mDataMimeType);
                            values.put("data4", mAV.mDate); // data4 holds
                                                            // timestamp
                            values.put("data1", mAV.mKind); // data1 holds message kind (inbox or outbound)
                            values.put("data2", mAV.mSubject); // data2 holds Email subject
                            values.put("data3", mAV.mBody); // data3 holds Email preview
                            values.put("data5", mAV.mForiegnId1);
                            values.put("data6", mAV.mForiegnId2);
                            values.put("data7", mAV.mForiegnId3);
                            values.put("data8", mAV.mType);
                            values.put("data9", mAV.mExtra);
                            values.put("contact_data_id", mAV.mDataId);
                            values.put("contact_id", mAV.mContactId);
                            if (mAV.mSpecial != null) {
                                values.put("data16", mAV.mSpecial);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to fill in values, exception is" + e.toString());
                        }
                        try {
                            // data10 holds the hour in the default time zone; for example, a
                            // timestamp of 0 with a UTC default stores 0.
                            final Date time = new Date(mAV.mDate);
                            final Calendar calendar = Calendar.getInstance();
                            calendar.setTime(time);
                            final Integer hour = calendar.get(Calendar.HOUR_OF_DAY) % 24;
                            Log.v(TAG, "Hour of day " + hour + " for Date " + time.toString());
                            values.put("data10", hour);
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to compute hour of day for timestamp " + mAV.mDate
                                    + " - " + e.toString());
                        }

                        // A null result means the row was neither inserted nor used to replace an
                        // old row; the loop continues with the next message.
                        final Uri result = insertOrUpdateDataRowWithLimitEmailData(values);
                        if (result == null) {
                            Log.i(TAG,
                                    "Data not saved for RawContactId:" + mAV.mRawContactId + " MIME:"
                                            + mAV.mDataMimeType);
                        }
                    }

                    if (mIsExplicitWhereRecent && newTime != 0) {
                        newTime = 0;
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(mKey, newTime);
                        editor.commit();
                        Log.d(TAG, "lastUpdate RESET to " + newTime);
                    }
                    // The mark is saved only when it advances: with lastUpdate 100 and iterator
                    // values 120 and 150, 150 is committed and the next query binds 150.
                    if (newTime > lastUpdate) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(mKey, newTime);
                        editor.commit();
                        Log.d(TAG, "lastUpdate now " + newTime);
                    }
                }
            }
        } catch (Exception e) {
            // If an exception escapes before the commit, the stored mark is unchanged and the same
            // messages are queried again on the next call.
            Log.w(TAG, e);
        } finally {
            if (items != null) {
                items.close();
            }
        }

    }

    /**
     * Records one outbound row per matched recipient in the To, Cc and Bcc arrays, all with the
     * same timestamp; if the intent has no timestamp extra, the current time is used.
     */
    private void onInsertOuntboundEmail(final Intent intent) {
        Log.d(TAG, "start to onInsertOuntboundEmail" + intent);
        final long timestamp = intent.getLongExtra(
                PhoenixCompliantHelper.EMAIL_INTENTS_TIMESTAMP_EXTRA,
                System.currentTimeMillis());
        // Kind 1 is set once here; it is not reset by clearAVValue, so every recipient row below
        // is stored as outbound.
        mAV.mKind = 1;
        String[] rfc822Tolist = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        recordRecipientsIntoDB(rfc822Tolist, timestamp);
        rfc822Tolist = intent.getStringArrayExtra(Intent.EXTRA_CC);
        recordRecipientsIntoDB(rfc822Tolist, timestamp);
        rfc822Tolist = intent.getStringArrayExtra(Intent.EXTRA_BCC);
        recordRecipientsIntoDB(rfc822Tolist, timestamp);
    }

    /**
     * A null array is skipped, so a missing Cc or Bcc extra adds no rows.
     */
    private void recordRecipientsIntoDB(
            final String[] rfc822Tolist,
            final long timestamp) {
        if (rfc822Tolist == null) {
            return;
        }
        for (String to : rfc822Tolist) {
            // mAV is reused across recipients, so it is cleared first; otherwise subject, body or
            // ids from an earlier message or recipient could be written into this row.
            clearAVValue();

            // An unmatched address is skipped, and later addresses in the same array are still
            // recorded.
            if (findPerson(to, SOURCE_EMAIL) == 0) {
                continue;
            }

            // The recipient address goes into mSpecial and is written to data16; outbound rows
            // have no subject, body or foreign ids.
            mAV.mDate = timestamp;
            mAV.mSpecial = to;
            final ContentValues values = new ContentValues();
            values.put("data11", mAV.mRawContactId);
            values.put("contact_data_id", mAV.mDataId);
            values.put("contact_id", mAV.mContactId);
            values.put("mimetype", mAV.mDataMimeType);
            values.put("data4", mAV.mDate); // data4 holds timestamp
            values.put("data1", mAV.mKind); // data1 holds message kind (inbox or outbound)
            values.put("data16", mAV.mSpecial); // data16 holds receipent email

            try {
                final Date time = new Date(mAV.mDate);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(time);
                final Integer hour = calendar.get(Calendar.HOUR_OF_DAY) % 24;
                Log.v(TAG, "Hour of day " + hour + " for Date " + time.toString());
                values.put("data10", hour);
            } catch (Exception e) {
                Log.w(TAG, "Unable to compute hour of day for timestamp " + mAV.mDate + " - "
                        + e.toString());
            }

            final Uri result = insertOrUpdateDataRowWithLimitEmailData(values);
            if (result == null) {
                Log.i(TAG, "Data not saved for DataId:" + mAV.mDataId + " MIME:" + mAV.mDataMimeType);
            }

        }
    }

    /**
     * Writes one history row for the current mAV contact and kind, returning the inserted or
     * updated row's uri, or null if nothing was saved.
     */
    protected Uri insertOrUpdateDataRowWithLimitEmailData(final ContentValues values) {
        Uri result = null;
        final ContentResolver resolver = mContext.getContentResolver();
        int numRows = 0;
        boolean isMaxRowLimit = false;
        boolean isError = false;
        final Uri uri = DataCollector.Data.CONTENT_URI;
        final String[] projection = {
                "_id", "data4"
        };
        // Rows are grouped by mime type, kind and contact data id, read from mAV, so mAV.mKind and
        // mAV.mDataId must already be set.
        final String selection = "mimetype=? AND data1=? AND contact_data_id=?";
        final String[] selectionArgs = {
                mAV.mDataMimeType, Integer.toString(mAV.mKind), Long.toString(mAV.mDataId)
        };
        Cursor c = null;
        try {
            c = resolver.query(uri, projection, selection, selectionArgs, null);
            if (c != null) {
                numRows = c.getCount();
                Log.d(TAG, "RawContactId: " + mAV.mRawContactId + " Communication history: "
                        + numRows + " [Limit: " + EMAIL_HISTORY_LIMIT + "]");
                // For example, nine existing rows lead to an insert that makes ten; the next call
                // finds ten, so it can only replace a row chosen by getOldestDataRow, using column
                // 0 as id and column 1 as time.
                if (numRows >= EMAIL_HISTORY_LIMIT) {
                    isMaxRowLimit = true;
                    // replace the oldest row if this entry is newer
                    final long dataId = getOldestDataRow(c, 0, 1, mAV.mDate);
                    if (dataId > 0) {
                        result = ContentUris.withAppendedId(uri, dataId);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            result = null;
            isError = true;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Outcomes: update the chosen row (null if no row changed), insert when under the limit,
        // or save nothing when the limit is reached with no row chosen or the query failed.
        if (!isError) {
            if (result != null) {
                Log.d(TAG, "Updating oldest data row... " + result);
                if (resolver.update(result.buildUpon().build(), values, null, null) == 0) {
                    Log.d(TAG, "Unable to replace old data row: " + result);
                    result = null;
                }
            } else if (!isMaxRowLimit) {
                Log.d(TAG, "Inserting row into URI: " + uri);
                result = resolver.insert(uri.buildUpon().build(), values);
                Log.d(TAG, "Inserted data row: " + result);
            } else {
                Log.d(TAG, "Data too old to insert - Max history limit (" + EMAIL_HISTORY_LIMIT
                        + ") reached: " + numRows);
            }
        } else {
            Log.d(TAG, "isError");
        }
        return result;
    }

    /**
     * Dispatches on the action extra; a null action does nothing.
     */
    @Override
    protected void handle(final BlurDataWatcherService.Mode mode, final Intent intent) {
        Log.d(TAG, "handle EmailDataObserver");
        final String action = intent
                .getStringExtra(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_ACTION);
        Log.d(TAG, "start to handle intent:" + intent + ", action=" + action);
        if (action != null) {
            try {
                // An action missing from the map unboxes null and throws NullPointerException,
                // which the catch below logs.
                switch (sEmailDataIntentMap.get(action)) {
                    case EMAIL_NEW:
                        onInsertNewMSGData(intent);
                        break;
                    case EMAIL_DELETE: {
                        boolean handled = deleteValues(intent
                                .getBundleExtra(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_BUNDLE));
                        if (!(handled)) {
                            Log.d(TAG, "Delete values failed or values not found.");
                        }
                    }
                        break;
                    case EMAIL_OUTBOUND:
                        onInsertOuntboundEmail(intent);
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Clears the per-message fields but keeps mKind, mDataMimeType and mType, which callers set
     * separately.
     */
    private void clearAVValue() {
        mAV.mExtra = 0;
        mAV.mDataId = 0L;
        mAV.mContactId = 0L;
        mAV.mRawContactId = 0L;
        mAV.mTitle = null;
        mAV.mDate = 0L;
        mAV.mSubject = null;
        mAV.mBody = null;
        mAV.mForiegnId1 = 0;
        mAV.mForiegnId2 = 0;
        mAV.mForiegnId3 = 0;
        mAV.mSpecial = null;
    }

}
