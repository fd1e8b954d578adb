/*
 * Mirrors email activity into communication-history rows with a fixed kind of 1, and then passes
 * every intent on to a new EmailDataObserver as well. handle sends each mapped action to the
 * inherited onChange, which uses the fillValues and deleteValues overrides here. fillValues turns
 * a message cursor row into the shared mAV record, resolving the sender through findPerson and the
 * account type through the account provider. deleteValues removes history rows whose message ids
 * are listed in the intent bundle.
 */
package com.motorola.blur.datacollector.service.observer;

import android.content.ContentResolver;
import android.content.ContentUris;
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
import java.util.HashMap;

public class EmailObserver extends AbstractObserver {
    private static final String TAG = EmailObserver.class.getSimpleName();

    // Email View Column Index
    static final int sEmailIdColumn = 0;
    static final int sEmailFromColumn = 1;
    static final int sEmailDateColumn = 2;
    static final int sEmailPreviewColumn = 3;
    static final int sEmailSubjectColumn = 4;
    static final int sEmailAccountColumn = 5;

    /**
     * The order must match the sEmail...Column indexes, because fillValues reads each column by
     * position.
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
    static final HashMap<String, Integer> sEmailDataIntentMap = new HashMap<String, Integer>();

    static {
        sEmailDataIntentMap.put(PhoenixCompliantHelper.EMAIL_INTENTS_PENDING_MESSAGE_SEND,
                EMAIL_OUTBOUND);
        sEmailDataIntentMap.put(PhoenixCompliantHelper.EMAIL_INTENTS_INBOX_CHANGED_ACTION,
                EMAIL_NEW);
        sEmailDataIntentMap
                .put(PhoenixCompliantHelper.EMAIL_INTENTS_MESSAGES_DELETED, EMAIL_DELETE);
    }

    public EmailObserver(final Context context) {
        super(context, PhoenixCompliantHelper.EMAIL_MESSAGE_CONTENT_URI, sEmailProjection,
                PhoenixCompliantHelper.EMAIL_MESSAGE_ID,
                PhoenixCompliantHelper.EMAIL_MESSAGE_DATE_SENT);

        // Kind 1 is set only here, and no method in this class changes it, so every row this
        // observer writes and every delete it makes uses data1 = 1.
        mAV.mKind = 1;
        mAV.mDataMimeType = "vnd.android.cursor.item/blur_communication_history";
        mAV.mType = 0;
    }

    /**
     * An action missing from sEmailDataIntentMap unboxes null and throws, which is caught and
     * logged, so the delegation below still runs.
     */
    @Override
    protected void handle(final BlurDataWatcherService.Mode mode, final Intent intent) {
        Log.d(TAG, "handle EmailObserver");
        final String action = intent
                .getStringExtra(PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_ACTION);
        Log.d(TAG, "start to handle intent:" + intent + ", action=" + action);
        if (action != null) {
            try {
                switch (sEmailDataIntentMap.get(action)) {
                    case EMAIL_NEW:
                    case EMAIL_DELETE:
                    case EMAIL_OUTBOUND:
                        onChange(mode, intent);
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // A new EmailDataObserver is built on each call, so its mAV starts fresh; only the mark in
        // its shared preferences carries over between calls.
        EmailDataObserver ob = new EmailDataObserver(mContext);
        ob.handle(mode, intent);
    }

    /**
     * Returns the text between openQuote and the next closeQuote, or the whole input if either is
     * missing; for "\"Sales\" <a@b>" this gives Sales for quotes and a@b for angle brackets.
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

    /**
     * Returns true only when the sender is non-empty and findPerson matches the address; it fills
     * title, date, subject, preview, account id, message id and account type, using 0 as the
     * account type if the lookup fails.
     */
    @Override
    protected boolean fillValues(final Cursor items) {
        boolean found = false;

        final String from = items.getString(sEmailFromColumn);
        if (TextUtils.isEmpty(from)) {
            return found;
        }

        final String name = extractQuoted(from, '\"', '\"');
        final String email = extractQuoted(from, '<', '>');

        Log.d(TAG, "From: " + from + " Name: " + name + " Email: " + email);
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

    /**
     * Returns true only if at least one row was deleted; a missing or empty id array deletes
     * nothing and returns false.
     */
    @Override
    protected boolean deleteValues(final Bundle bundle) {
        boolean rowsDeleted = false;
        final long[] deletedMessageIds = bundle
                .getLongArray(PhoenixCompliantHelper.EMAIL_INTENTS_MESSAGE_IDS_EXTRA);

        if (deletedMessageIds != null && deletedMessageIds.length > 0) {
            final ArrayList<Long> idList = new ArrayList<Long>(deletedMessageIds.length);
            for (long id : deletedMessageIds) {
                idList.add(id);
            }

            final Uri deleteUri = DataCollector.Data.CONTENT_URI;
            // The message ids are placed directly into the where clause as an IN list built by
            // buildValueList, and data6 is matched against them; only the mime type and kind are
            // bound as arguments.
            final String deleteWhere = "mimetype=? AND data1=? AND data6 IN "
                    + PhoenixCompliantHelper.buildValueList(idList);

            final String deleteSelectionArgs[] = {
                    "vnd.android.cursor.item/blur_communication_history", Integer.toString(1)
            };

            // The delete goes to the data table uri with the moto_historydata query parameter set
            // to true.
            final Uri delUri = deleteUri.buildUpon()
                    .appendQueryParameter("moto_historydata", "true").build();
            // delete the rows that match where
            rowsDeleted = mContext.getContentResolver().delete(
                    delUri, deleteWhere, deleteSelectionArgs) > 0;
        }

        return rowsDeleted;
    }
}
