/*
 * Stand-in for Urban Airship's UAirship (GCM-era SDK, not served from a public registry): takeOff
 * keeps the options and hands the ready instance to the callback at once.
 */
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    /** The options of the last takeOff and the instance it made ready; null before any. */
    public static AirshipConfigOptions takenOffOptions;
    public static UAirship instance;

    private final PushManager pushManager = new PushManager();

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        takenOffOptions = options;
        instance = new UAirship();
        Log.i("UAirship", "takeOff " + options);
        callback.onAirshipReady(instance);
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public static void reset() {
        takenOffOptions = null;
        instance = null;
    }
}
