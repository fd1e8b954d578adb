/*
 * Stand-in for the messaging app's settings contract: a messaging setting's stored value, kept
 * here in Settings.System.
 */
package com.motorola.contracts.messaging;

import android.content.Context;
import android.provider.Settings;

public final class Provider {

    private Provider() {
    }

    /** The setting's stored value, or null when it is unset. */
    public static String getSettingValue(String name, Context c) {
        return Settings.System.getString(c.getContentResolver(), name);
    }
}
