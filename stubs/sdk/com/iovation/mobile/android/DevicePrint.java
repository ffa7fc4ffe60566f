/*
 * Stand-in for iovation's DevicePrint SDK (not served from a public registry): the blackbox is a
 * URL-safe Base64 of facts read from the device (package, Android id, model, SDK level).
 */
package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class DevicePrint {
    public static String getBlackbox(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String facts = context.getPackageName() + ";" + androidId + ";" + Build.MANUFACTURER + ";"
                + Build.MODEL + ";" + Build.VERSION.SDK_INT;
        String blackbox = Base64.encodeToString(facts.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        Log.i("DevicePrint", "getBlackbox " + facts);
        return blackbox;
    }
}
