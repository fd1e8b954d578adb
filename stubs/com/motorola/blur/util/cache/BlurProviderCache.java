/*
 * Stand-in for the device's provider cache: an account's providers id, read from the device-setup
 * accounts table.
 */
package com.motorola.blur.util.cache;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.blur.util.contacts.ContactsConstantHelper;

public final class BlurProviderCache {

    private final Context mContext;

    private BlurProviderCache(Context context) {
        mContext = context;
    }

    /** Caches nothing, so each call reads through the given context's resolver. */
    public static BlurProviderCache singleton(Context context) {
        return new BlurProviderCache(context);
    }

    /** The providers id of the account, or 0 when the account is unknown. */
    public long getProviderId(long accountId) {
        final Uri accounts = Uri.parse(ContactsConstantHelper.getContactConstants(
                "com.motorola.blur.provider.DeviceSetup.Accounts.CONTENT_URI", null));
        final String column = ContactsConstantHelper.getContactConstants(
                "com.motorola.blur.provider.DeviceSetup.Accounts.PROVIDERS_ID", null);
        try (Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(accounts, accountId), new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
