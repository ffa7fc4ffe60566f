/*
 * Stand-in for Fabric's Crashlytics kit (not served from a public registry): keeps what the app
 * reports (log lines, keys, user name).
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /** Custom keys with their typed values (String, Integer or Float). */
    public static final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** Log lines, oldest first. PokerLog copies every message here from any thread. */
    public static final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    public static volatile String userName;

    /** Only kept: PokerLog, the main caller, has already written the line to logcat. */
    public static void log(String msg) {
        logLines.add(msg);
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.i(TAG, "setUserName " + name);
    }

    public static void reset() {
        keys.clear();
        logLines.clear();
        userName = null;
    }

    private static void setKey(String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }
}
