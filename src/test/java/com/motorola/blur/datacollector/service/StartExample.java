/*
 * Prints rather than asserts the rows written for one text from a contact. It shows a single
 * service start from provider setup to output.
 */
package com.motorola.blur.datacollector.service;

import android.content.ContentValues;
import android.provider.ContactsContract;

import com.motorola.blur.datacollector.util.PhoenixCompliantHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, outside the normal test run (mvn -q test -Dtest=StartExample): one contact
 * and one incoming SMS from that contact, the service started for that SMS, and the history rows
 * it wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        final long now = System.currentTimeMillis();
        StandIns.register();
        StandIns.contact(7, 3, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550100");
        // date and sort_index both get now, so the recorded time is the same whichever the
        // network-timestamp setting picks.
        StandIns.put(PhoenixCompliantHelper.TELEPHONY_SMS_INBOX_CONTENT_URI, "address", "+15550100",
                "body", "Lunch at noon?", "thread_id", 1, "date", now, "sort_index", now);
        StandIns.start(StandIns.intent(
                PhoenixCompliantHelper.CONTACTS_INTENTS_MESSAGEWATCHER_ACTION_MESSAGES_AVAILABLE,
                PhoenixCompliantHelper.MESSAGING_CONSTANTS_SMS_RECEIVED_ACTION));
        for (ContentValues row : StandIns.history()) {
            System.out.println("history row: " + row);
        }
    }
}
