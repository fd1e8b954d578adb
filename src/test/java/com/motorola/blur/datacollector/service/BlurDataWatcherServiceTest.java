/*
 * Drives the service end to end for every source. Each test puts source rows into the
 * StandInProvider instances, starts the service with an added or deleted intent, and reads back
 * the data table ordered by _id. setUp gives every test fresh providers and one contact (raw
 * contact 7, contact 3) that owns both a phone number and an email address. Calls, texts and
 * voicemail match through the number, and emails through the address. The asserted values pin
 * which dataN column holds the item type, its source id, its time and its contact.
 */
package com.motorola.blur.datacollector.service;

import static com.motorola.blur.datacollector.service.StandIns.contact;
import static com.motorola.blur.datacollector.service.StandIns.history;
import static com.motorola.blur.datacollector.service.StandIns.intent;
import static com.motorola.blur.datacollector.service.StandIns.put;
import static com.motorola.blur.datacollector.service.StandIns.start;
import static com.motorola.blur.datacollector.util.PhoenixCompliantHelper.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import com.motorola.blur.datacollector.service.observer.AbstractObserver;
import com.motorola.blur.provider.dataCollector.DataCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each source's new and deleted items through the service, as the program joins it, on stand-ins
 * holding the test's own input.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurDataWatcherServiceTest {
    /**
     * The mime type of the rows the call, text and voicemail observers write. A received email
     * writes an EMAIL_V2 row beside its row of this type.
     */
    private static final String HISTORY = "vnd.android.cursor.item/blur_communication_history";
    private static final String EMAIL_V2 = "vnd.android.cursor.item/email_v2";
    private static final String NUMBER = "+15550100";
    private static final String FRIEND = "friend@example.com";

    private long mPhoneDataId;
    private long mEmailDataId;

    @Before
    public void setUp() {
        StandIns.register();
        // Both data rows belong to raw contact 7, which call rows carry in data12. Their own _ids
        // are what contact_data_id must point at.
        mPhoneDataId = contact(7, 3, Phone.CONTENT_ITEM_TYPE, NUMBER);
        mEmailDataId = contact(7, 3, Email.CONTENT_ITEM_TYPE, FRIEND);
    }

    private static void added(String source) {
        start(intent(CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_AVAILABLE, source));
    }

    /**
     * The bundle carries the deleted ids in the shape that source's observer reads. Calls, texts
     * and MMS use a list of single-id bundles (idList); voicemail and email use a long array
     * (idArray).
     */
    private static void deleted(String source, Bundle bundle) {
        start(intent(CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_DELETED, source)
                .putExtra(CONTACTS_INTENTS_MESSAGEWATCHER_EXTRA_BUNDLE, bundle));
    }

    /** A bundle holding a list of bundles, one id each. */
    private static Bundle idList(String listKey, String idKey, long... ids) {
        final ArrayList<Bundle> items = new ArrayList<Bundle>();
        for (long id : ids) {
            final Bundle item = new Bundle();
            item.putLong(idKey, id);
            items.add(item);
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(listKey, items);
        return bundle;
    }

    private static Bundle idArray(String key, long... ids) {
        final Bundle bundle = new Bundle();
        bundle.putLongArray(key, ids);
        return bundle;
    }

    /** The given column of each history row, oldest _id first. */
    private static List<String> column(String name) {
        final List<String> values = new ArrayList<String>();
        for (ContentValues row : history()) {
            values.add(row.getAsString(name));
        }
        return values;
    }

    private static long call(String number, long date) {
        // Type 1 is CallLog.Calls.INCOMING_TYPE.
        return put(CallLog.Calls.CONTENT_URI, "number", number, "type", 1, "date", date);
    }

    private static long sms(String address, long date, long sortIndex) {
        // date and sort_index always differ here, so a test can tell which one the observer took
        // as the item's time.
        return put(TELEPHONY_SMS_INBOX_CONTENT_URI, "address", address, "body", "Hi", "subject", "Re",
                "thread_id", 5, "date", date, "sort_index", sortIndex);
    }

    private static long email(long dateSent) {
        // The account row goes in first so the message's account 2 resolves to providers id 5,
        // which both email rows carry in data7.
        put(DEVICESETUP_ACCOUNTS_CONTENT_URI, "_id", 2, "providers_id", 5);
        // The sender is a display name plus an angle-bracketed address, so the observer must pull
        // the address out before it can match FRIEND's contact.
        return put(EMAIL_MESSAGE_CONTENT_URI, "from_address", "\"Friend\" <" + FRIEND + ">",
                "date_sent", dateSent, "preview", "Hello", "subject", "Plans", "account_id", 2);
    }

    private static void outbound(long timestamp, String[] to, String[] cc) {
        // The pending-send action carries recipient arrays for to and cc. A null cc array is
        // accepted, as the ten-row test shows.
        start(intent(CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_AVAILABLE, EMAIL_INTENTS_PENDING_MESSAGE_SEND)
                .putExtra(EMAIL_INTENTS_TIMESTAMP_EXTRA, timestamp)
                .putExtra(Intent.EXTRA_EMAIL, to).putExtra(Intent.EXTRA_CC, cc));
    }

    @Test
    public void newCallFromContactIsRecordedAndOtherCallersAreNot() {
        // A private number, an unknown number and a number no contact owns must each give no row.
        // Only the call from the contact's number is recorded, so there is exactly one row.
        call(CALLERINFO_PRIVATE_NUMBER, 1000);
        call(CALLERINFO_UNKNOWN_NUMBER, 2000);
        call("+15550199", 3000);
        final long id = call(NUMBER, 4000);
        added(PHONE_CALLS_ADD_ENTRY);

        final ContentValues row = history().get(0);
        assertEquals(1, history().size());
        // 4 marks a call. data5 holds the call log _id, data4 its date and data12 the raw contact
        // id, not contact id 3.
        assertEquals("4", row.getAsString("data1"));
        assertEquals(Long.toString(id), row.getAsString("data5"));
        assertEquals("4000", row.getAsString("data4"));
        assertEquals("7", row.getAsString("data12"));
        assertEquals(Long.toString(mPhoneDataId), row.getAsString("contact_data_id"));
    }

    @Test
    public void anExplicitFilterKeepsToNewRowsPastTheSavedIterator() {
        call(NUMBER, 1000);
        put(CallLog.Calls.CONTENT_URI, "number", NUMBER, "type", 2, "date", 2000);
        // A hand-built observer on the call log with the filter type=1. The outgoing call (type 2)
        // at 2000 is never read even though it is newer.
        final AbstractObserver observer = new AbstractObserver(RuntimeEnvironment.getApplication(),
                CallLog.Calls.CONTENT_URI, new String[] {"number", "date"}, "date", "date", "type=1") {
            {
                mAV.mDataMimeType = HISTORY;
            }

            @Override
            protected boolean fillValues(Cursor cursor) {
                // A number that matches no contact makes the row be skipped.
                return findPerson(cursor.getString(0), SOURCE_PHONE) != 0;
            }

            @Override
            protected boolean deleteValues(Bundle bundle) {
                return false;
            }

            @Override
            protected void handle(BlurDataWatcherService.Mode mode, Intent intent) {
                onChange(mode, intent);
            }
        };
        // Called directly, without the service or its looper. The second start finds nothing new
        // past the saved position, so data4 still holds only 1000.
        observer.start(BlurDataWatcherService.Mode.NEW, null);
        observer.start(BlurDataWatcherService.Mode.NEW, null);
        assertEquals(List.of("1000"), column("data4"));
    }

    @Test
    public void deletedCallsRemoveTheirRowsAndMinusOneRemovesEveryCallRow() {
        final long first = call(NUMBER, 1000);
        final long second = call(NUMBER, 2000);
        call(NUMBER, 3000);
        added(PHONE_CALLS_ADD_ENTRY);
        // A row of another type (data1 2) whose data5 equals the first call's id. It must survive,
        // which shows deletion matches only call rows.
        put(DataCollector.Data.CONTENT_URI, "mimetype", HISTORY, "data1", 2, "data5", first);

        deleted(PHONE_CALLS_ADD_ENTRY, idList(CONTACTS_INTENTS_MESSAGEWATCHER_DELETED_CALLLOG_LIST,
                CONTACTS_INTENTS_MESSAGEWATCHER_CALLLOG_LONG_ID, first, second));
        assertEquals(List.of("4", "2"), column("data1"));

        // -1 in place of an id removes every remaining call row, still sparing the data1 2 row.
        deleted(PHONE_CALLS_ADD_ENTRY, idList(CONTACTS_INTENTS_MESSAGEWATCHER_DELETED_CALLLOG_LIST,
                CONTACTS_INTENTS_MESSAGEWATCHER_CALLLOG_LONG_ID, -1));
        assertEquals(List.of("2"), column("data1"));
    }

    @Test
    public void newSmsFromContactIsRecordedWithTheDateTheSettingPicks() {
        // Before the setting is on, rows take sort_index (1500 and 2500). After it is 1, the third
        // text takes its date, 3000 rather than 3500.
        final long id = sms(NUMBER, 1000, 1500);
        // FRIEND is an address, so this text matches the contact through its email row.
        sms(FRIEND, 2000, 2500);
        added(MESSAGING_CONSTANTS_SMS_RECEIVED_ACTION);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "sms_mms_show_network_timestamp", "1");
        sms(NUMBER, 3000, 3500);
        // Only the third text is new; the first two are not written again, so there are three
        // rows.
        added(TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION);

        final ContentValues row = history().get(0);
        assertEquals("2", row.getAsString("data1"));
        assertEquals("Hi", row.getAsString("data3"));
        assertEquals("Re", row.getAsString("data2"));
        assertEquals("5", row.getAsString("data5"));
        assertEquals(Long.toString(id), row.getAsString("data6"));
        assertEquals(List.of("1500", "2500", "3000"), column("data4"));
        // a phone match is type 1, an email match type 2
        assertEquals(List.of("1", "2", "1"), column("data8"));
    }

    @Test
    public void deletedSmsRemoveTheirRows() {
        final long first = sms(NUMBER, 1000, 1000);
        // sort_index equals date here, so data4 is the same whichever the setting picks.
        sms(NUMBER, 2000, 2000);
        added(MESSAGING_CONSTANTS_SMS_RECEIVED_ACTION);

        deleted(TELEPHONY_SMS_INTENTS_SMS_DELETED_ACTION,
                idList(TELEPHONY_SMS_INTENTS_DELETED_SMS_LIST, TELEPHONY_SMS_ID, first));
        assertEquals(List.of("2000"), column("data4"));
    }

    private static long mms(String subject, int charset, long date) {
        // The thread's recipient id 4 resolves to NUMBER through this canonical-address row. Id 6
        // has no row and cannot match.
        put(TELEPHONY_MMS_SMS_CONTENT_URI.buildUpon().appendPath("canonical-address").build(),
                "_id", 4, "address", NUMBER);
        // The thread date 5000 differs from the message dates, so the assertion on data4 shows the
        // row takes the thread's time.
        put(TELEPHONY_THREADS_CONTENT_URI, "_id", 9, "recipient_ids", "4 6", "date", 5000);
        return put(TELEPHONY_MMS_INBOX_CONTENT_URI, "thread_id", 9, "sub", subject, "sub_cs", charset,
                "date", date);
    }

    @Test
    public void newMmsIsRecordedFromItsThreadWithItsDecodedSubject() {
        // The UTF-8 bytes are held as ISO-8859-1 chars. With 106, the IANA charset number for
        // UTF-8, the observer must decode them back to Café.
        final String utf8 = new String("Café".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        final long id = mms(utf8, 106, 10);
        // A second message in the same thread with no subject is recorded with the default subject
        // Multimedia message.
        put(TELEPHONY_MMS_INBOX_CONTENT_URI, "thread_id", 9, "date", 20);
        added(MESSAGING_CONSTANTS_MMS_RECEIVED_ACTION);

        final ContentValues row = history().get(0);
        assertEquals("3", row.getAsString("data1"));
        assertEquals("9", row.getAsString("data5"));
        assertEquals(Long.toString(id), row.getAsString("data6"));
        assertEquals("5000", row.getAsString("data4"));
        assertEquals(List.of("Café", "Multimedia message"), column("data2"));
    }

    @Test
    public void deletedMmsRemoveTheirRows() {
        final long id = mms("Hello", 106, 10);
        added(TELEPHONY_SMS_INTENTS_MMS_INSERTED_ACTION);
        assertEquals(1, history().size());

        deleted(TELEPHONY_MMS_INTENTS_MMS_DELETED_ACTION,
                idList(TELEPHONY_MMS_INTENTS_DELETED_MMS_LIST, TELEPHONY_MMS_ID, id));
        assertEquals(0, history().size());
    }

    @Test
    public void newVoicemailIsRecordedAndDeletedVoicemailRemoved() {
        // Only the voicemail from the contact's number is recorded. 7 marks a voicemail, and data6
        // holds its _id.
        final long id = put(VVMUTIL_VVM_CONTENT_URI, "phone_number", NUMBER, "time", 1000);
        put(VVMUTIL_VVM_CONTENT_URI, "phone_number", "+15550199", "time", 2000);
        added(VVMUTIL_VVM_RECEIVE_ACTION);
        assertEquals(List.of("7"), column("data1"));
        assertEquals(List.of(Long.toString(id)), column("data6"));

        deleted(VVMUTIL_VVM_DELETE_ACTION, idArray(VVMUTIL_VVM_MSG_IDS, id));
        assertEquals(0, history().size());
    }

    @Test
    public void receivedEmailGivesHistoryAndEmailRows() {
        final Calendar time = Calendar.getInstance();
        // Set in the default time zone. data10 of the EMAIL_V2 row must read 14, the hour of
        // date_sent.
        time.set(2026, Calendar.MARCH, 2, 14, 30);
        email(time.getTimeInMillis());
        added(EMAIL_INTENTS_INBOX_CHANGED_ACTION);

        assertEquals(List.of(HISTORY, EMAIL_V2), column("mimetype"));
        // A received email gives a row of the history type with 1 and an EMAIL_V2 row with 0.
        assertEquals(List.of("1", "0"), column("data1"));
        assertEquals(List.of("5", "5"), column("data7"));
        assertEquals(List.of("Plans", "Plans"), column("data2"));
        assertEquals("14", history().get(1).getAsString("data10"));
        assertEquals(Long.toString(mEmailDataId), history().get(1).getAsString("contact_data_id"));
    }

    @Test
    public void outboundEmailRecordsEachContactAmongItsRecipients() {
        contact(8, 4, Email.CONTENT_ITEM_TYPE, "pal@example.com");
        outbound(1000, new String[] {"stranger@example.com", FRIEND}, new String[] {"pal@example.com"});

        assertEquals(List.of(EMAIL_V2, EMAIL_V2), column("mimetype"));
        assertEquals(List.of("1", "1"), column("data1"));
        assertEquals(List.of(FRIEND, "pal@example.com"), column("data16"));
    }

    @Test
    public void deletedEmailsRemoveTheirHistoryRows() {
        final long id = email(1000);
        added(EMAIL_INTENTS_INBOX_CHANGED_ACTION);

        // Deleting the message removes its row of the history type but keeps its EMAIL_V2 row.
        deleted(EMAIL_INTENTS_MESSAGES_DELETED, idArray(EMAIL_INTENTS_MESSAGE_IDS_EXTRA, id));
        assertEquals(List.of(EMAIL_V2), column("mimetype"));
    }

    @Test
    public void atTenRowsANewerItemReplacesTheOldestAndAnOlderOneIsDropped() {
        for (int i = 0; i < 10; i++) {
            // Fills both kinds to ten rows for the same contact, with times 5000 to 5009. They are
            // interleaved, so _ids 1 and 2 hold the two oldest rows.
            put(DataCollector.Data.CONTENT_URI, "mimetype", HISTORY, "data1", 4, "data12", 7, "data4", 5000 + i);
            put(DataCollector.Data.CONTENT_URI, "mimetype", EMAIL_V2, "data1", 1,
                    "contact_data_id", mEmailDataId, "data4", 5000 + i);
        }
        // 4000 is older than all ten call-side rows and is dropped. 6000 replaces the row at 5000.
        call(NUMBER, 4000);
        call(NUMBER, 6000);
        added(PHONE_CALLS_ADD_ENTRY);
        // 7000 replaces the oldest EMAIL_V2 row, and 3000, older than all ten, is dropped.
        outbound(7000, new String[] {FRIEND}, null);
        outbound(3000, new String[] {FRIEND}, null);

        final List<String> times = column("data4");
        assertEquals(20, times.size());
        // The replacements take _ids 1 and 2 where the oldest rows were, _id 3 still holds 5001,
        // and the total stays 20.
        assertEquals(List.of("6000", "7000", "5001"), times.subList(0, 3));
        assertEquals(false, times.contains("4000") || times.contains("3000"));
    }

    @Test
    public void aSecondStartWithNothingNewAddsNoRows() {
        email(1000);
        added(EMAIL_INTENTS_INBOX_CHANGED_ACTION);
        // The second start finds no new message, so the two rows are not written again.
        added(EMAIL_INTENTS_INBOX_CHANGED_ACTION);
        assertEquals(2, history().size());
    }
}
