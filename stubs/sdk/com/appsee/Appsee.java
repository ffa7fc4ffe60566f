/*
 * Stand-in for the Appsee session-analytics SDK (not served from a public registry): keeps what
 * the app reports (start key, events, screens, user id).
 */
package com.appsee;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Appsee {
    private static final String TAG = "Appsee";

    public static String apiKey;
    /** Event names, oldest first; eventProperties holds each one's properties. */
    public static final List<String> events = new ArrayList<>();
    public static final List<Map<String, Object>> eventProperties = new ArrayList<>();
    public static final List<String> screens = new ArrayList<>();
    public static String userId;

    public static void start(String key) {
        apiKey = key;
        Log.i(TAG, "start");
    }

    public static void addEvent(String name, Map<String, Object> properties) {
        events.add(name);
        eventProperties.add(properties);
        Log.i(TAG, "addEvent " + name + " " + properties);
    }

    public static void startScreen(String name) {
        screens.add(name);
        Log.i(TAG, "startScreen " + name);
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public static void reset() {
        apiKey = null;
        events.clear();
        eventProperties.clear();
        screens.clear();
        userId = null;
    }
}
