/*
 * Shared fixture for the service's tests. Every authority the observers read or write gets its own
 * StandInProvider, and rows go in as strings. start() runs one service start to completion before
 * it returns. register must come before any put or start in a test, because it replaces the
 * previous test's providers.
 */
package com.motorola.blur.datacollector.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;
import com.motorola.blur.provider.dataCollector.DataCollector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInProvider;

/**
 * The host's part, shared by the start example and the tests: registers the stand-in provider
 * under each authority the observers use, puts rows into it, starts the service with an intent
 * and waits for its looper, and reads the history table back.
 */
public final class StandIns {

    private StandIns() {
    }

    /**
     * Static, so it outlives a test. register uses it to shut down the previous test's providers
     * before new ones take the same authorities.
     */
    private static final List<StandInProvider> sRegistered = new ArrayList<StandInProvider>();

    /** Registers fresh stand-ins, shutting down those of the test before. */
    public static void register() {
        for (StandInProvider provider : sRegistered) {
            provider.shutdown();
        }
        sRegistered.clear();
        final Uri[] uris = {
                ContactsContract.AUTHORITY_URI, CallLog.CONTENT_URI,
                PhoenixCompliantHelper.TELEPHONY_SMS_INBOX_CONTENT_URI,
                PhoenixCompliantHelper.TELEPHONY_MMS_INBOX_CONTENT_URI,
                PhoenixCompliantHelper.TELEPHONY_MMS_SMS_CONTENT_URI,
                PhoenixCompliantHelper.EMAIL_MESSAGE_CONTENT_URI,
                PhoenixCompliantHelper.DEVICESETUP_ACCOUNTS_CONTENT_URI,
                PhoenixCompliantHelper.VVMUTIL_VVM_CONTENT_URI, DataCollector.Data.CONTENT_URI};
        for (Uri uri : uris) {
            // Only each URI's authority is used to register; its path plays no part here.
            sRegistered.add(Robolectric.setupContentProvider(StandInProvider.class, uri.getAuthority()));
        }
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Inserts one row of column and value pairs; returns its _id. */
    public static long put(Uri uri, Object... pairs) {
        final ContentValues values = new ContentValues();
        // pairs alternates column name and value, so an odd count fails at pairs[i + 1]. Values
        // are stored by their toString, so numbers come back as strings, and a null value stays
        // null.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        // The new _id is read from the last path segment of the URI the provider returns.
        return ContentUris.parseId(resolver().insert(uri, values));
    }

    /** A contact data row (a phone number or an email address); returns its _id. */
    static long contact(long rawContactId, long contactId, String mimetype, String value) {
        // contact_id and raw_contact_id are kept separate so tests can tell which one an observer
        // copies.
        return put(ContactsContract.Data.CONTENT_URI, "raw_contact_id", rawContactId,
                "contact_id", contactId, "mimetype", mimetype, "data1", value);
    }

    static Intent intent(String action, String source) {
        return new Intent(action).putExtra(
                PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_ACTION, source);
    }

    /** Starts the service with the intent and waits until its observer has run. */
    static void start(Intent intent) {
        // Each call builds a new service instance. create() runs onCreate and registers the
        // observers, while startCommand only posts the observer's work to the looper.
        Robolectric.buildService(BlurDataWatcherService.class, intent).create().startCommand(0, 1);
        // Idling the shared looper runs the posted work now. Without it, callers would read the
        // data table before the observer wrote anything.
        shadowOf(PhoenixCompliantHelper.MyLooper.singleton()).idle();
    }

    /** The history rows, oldest _id first. */
    static List<ContentValues> history() {
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        // Reads all columns, ordered by _id so rows come back in insert order. try-with-resources
        // closes the cursor.
        try (Cursor c = resolver().query(DataCollector.Data.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                final ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
