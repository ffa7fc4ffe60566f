/*
 * Stand-in for Urban Airship's PlayServicesUtils (GCM-era SDK, not served from a public
 * registry): answers from the installed packages and counts the error checks.
 */
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PlayServicesUtils {
    private static final String TAG = "PlayServicesUtils";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /** How many times handleAnyPlayServicesError ran. */
    public static int errorChecks;

    /** True when the Play Store app is installed. */
    public static boolean isGooglePlayStoreAvailable(Context context) {
        boolean available;
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }
        Log.i(TAG, "isGooglePlayStoreAvailable " + available);
        return available;
    }

    public static void handleAnyPlayServicesError(Activity activity) {
        errorChecks++;
        Log.i(TAG, "handleAnyPlayServicesError " + activity);
    }

    public static void reset() {
        errorChecks = 0;
    }
}
