/*
 * Stand-in for the data collector provider's contract: the communication-history table that every
 * observer writes.
 */
package com.motorola.blur.provider.dataCollector;

import android.net.Uri;

public final class DataCollector {

    private DataCollector() {
    }

    public static final class Data {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.motorola.blur.provider.datacollector/data");

        private Data() {
        }
    }
}
