/*
 * Checks the helper's public calls against values the test controls: SQL value lists, regex
 * replacement, a system property, voicemail-app detection, the account-to-provider lookup through
 * StandInProvider rows, and charset decoding.
 */
package com.motorola.blur.datacollector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;

import com.motorola.blur.datacollector.service.StandIns;
import com.motorola.blur.provider.DeviceSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhoenixCompliantHelperTest {

    @Test
    public void publicCallsGiveRealAnswers() {
        // Numbers are written bare and strings single-quoted, with an embedded quote doubled, so
        // a'b becomes 'a''b'. An empty list still gives the brackets.
        assertEquals("(1,2,'a''b')", PhoenixCompliantHelper.buildValueList(Arrays.asList(1, 2L, "a'b")));
        assertEquals("()", PhoenixCompliantHelper.buildValueList(Collections.emptyList()));

        final Map<String, String> regexMap = new LinkedHashMap<String, String>();
        regexMap.put("\\.", "-");
        // Entries apply in insertion order. The empty pattern and the null replacement both leave
        // the text unchanged, so only the dot rule shows in a-b-c.
        regexMap.put("", "x");
        regexMap.put("b", null);
        assertEquals("a-b-c", PhoenixCompliantHelper.replace("a.b.c", regexMap));

        ShadowSystemProperties.override("persist.test.flag", "true");
        assertTrue(PhoenixCompliantHelper.systemPropertiesGetBoolean("persist.test.flag", false));

        final Context context = RuntimeEnvironment.getApplication();
        // Reports false until the voicemail app's main activity component is enabled through the
        // package manager.
        assertFalse(PhoenixCompliantHelper.vvmUtilIsVVMEnabled(context));
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(PhoenixCompliantHelper.VVMUTIL_VVM_PACKAGE_NAME,
                        PhoenixCompliantHelper.VVMUTIL_VVM_MAIN_ACTIVITY_NAME),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertTrue(PhoenixCompliantHelper.vvmUtilIsVVMEnabled(context));

        StandIns.register();
        StandIns.put(PhoenixCompliantHelper.DEVICESETUP_ACCOUNTS_CONTENT_URI, "_id", 2,
                PhoenixCompliantHelper.DEVICESETUP_ACCOUNTS_PROVIDERS_ID, 5);
        StandIns.put(DeviceSetup.PROVIDERS_CONTENT_URI, "_id", 5, DeviceSetup.PROVIDERS_NAME, "Exchange");
        final ContentResolver resolver = context.getContentResolver();
        // Account 2 leads to providers id 5 through the accounts row, and id 5 leads to the name
        // through the providers row.
        assertEquals(5, PhoenixCompliantHelper.blurProviderCacheGetProviderId(context, 2));
        assertEquals("Exchange", PhoenixCompliantHelper.deviceSetupGetProviderName(resolver, 5));

        final byte[] utf8 = "Grüße".getBytes(StandardCharsets.UTF_8);
        // 106 with UTF-8 bytes carried as ISO-8859-1 chars decodes back to the original text.
        assertEquals("Grüße", PhoenixCompliantHelper.EncodedStringValue(106,
                new String(utf8, StandardCharsets.ISO_8859_1)));
    }
}
