/*
 * Stand-in for the device-setup provider's contract: a provider's name, read from its providers
 * table, which lives beside the accounts table.
 */
package com.motorola.blur.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

public final class DeviceSetup {

    public static final Uri PROVIDERS_CONTENT_URI = Uri.parse("content://com.motorola.blur.setup/providers");
    public static final String PROVIDERS_NAME = "name";

    private DeviceSetup() {
    }

    /** The provider's name, or null when the provider is unknown. */
    public static String getProviderName(ContentResolver cr, long providerId) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(PROVIDERS_CONTENT_URI, providerId),
                new String[] {PROVIDERS_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
