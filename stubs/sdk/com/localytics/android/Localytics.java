/*
 * Stand-in for the Localytics analytics SDK (not served from a public registry): keeps what the
 * app reports (events, screens, dimensions, profile attributes, customer, session state).
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Localytics {
    private static final String TAG = "Localytics";

    public enum ProfileScope { APPLICATION }

    public static boolean loggingEnabled;
    public static String appKey;
    public static final Map<String, Object> options = new HashMap<>();
    public static final Map<Integer, String> dimensions = new HashMap<>();
    /** Tagged event names, oldest first; eventAttributes holds each one's attributes (null if none). */
    public static final List<String> events = new ArrayList<>();
    public static final List<Map<String, String>> eventAttributes = new ArrayList<>();
    public static final List<String> screens = new ArrayList<>();
    /** Application-scope profile attributes. */
    public static final Map<String, String> profileAttributes = new LinkedHashMap<>();
    public static String customerId;
    /** The method of the last tagCustomerLoggedIn; null before it and after tagCustomerLoggedOut. */
    public static String loginMethod;
    public static int uploads;
    /** True between onActivityResume and onActivityPause. */
    public static boolean resumed;
    public static Intent lastIntent;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        Log.i(TAG, "setLoggingEnabled " + enabled);
    }

    /**
     * The context is ignored and only the key is kept, so nothing is set up as the real SDK's
     * integrate does.
     */
    public static void integrate(Context context, String key) {
        appKey = key;
        Log.i(TAG, "integrate " + key);
    }

    public static void setOption(String key, Object value) {
        options.put(key, value);
        Log.i(TAG, "setOption " + key + " = " + value);
    }

    public static void setCustomDimension(int dimension, String value) {
        dimensions.put(dimension, value);
        Log.i(TAG, "setCustomDimension " + dimension + " = " + value);
    }

    public static void onActivityResume(Activity activity) {
        resumed = true;
        Log.i(TAG, "onActivityResume " + activity);
    }

    public static void onActivityPause(Activity activity) {
        resumed = false;
        Log.i(TAG, "onActivityPause " + activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        lastIntent = intent;
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void tagEvent(String event) {
        tagEvent(event, null);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        events.add(event);
        eventAttributes.add(attributes);
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
        Log.i(TAG, "tagScreen " + screen);
    }

    /** The SDK's first parameter is its Customer object; the app only passes null. */
    public static void tagCustomerLoggedIn(Object customer, String methodName, Map<String, String> attributes) {
        // Only the method name is kept; the customer and the attributes go only to logcat.
        loginMethod = methodName;
        Log.i(TAG, "tagCustomerLoggedIn " + customer + " " + methodName + " " + attributes);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        loginMethod = null;
        Log.i(TAG, "tagCustomerLoggedOut " + attributes);
    }

    /**
     * Only counted; the real SDK sends its queued data to its servers, which this stub never does.
     */
    public static void upload() {
        uploads++;
        Log.i(TAG, "upload");
    }

    /**
     * The scope is only logged: all attributes share one map, as if every scope were the
     * application scope.
     */
    public static void setProfileAttribute(String key, String value, ProfileScope scope) {
        profileAttributes.put(key, value);
        Log.i(TAG, "setProfileAttribute " + key + " = " + value + " (" + scope + ")");
    }

    public static void setCustomerId(String id) {
        customerId = id;
        Log.i(TAG, "setCustomerId " + id);
    }

    public static void reset() {
        loggingEnabled = false;
        appKey = null;
        options.clear();
        dimensions.clear();
        events.clear();
        eventAttributes.clear();
        screens.clear();
        profileAttributes.clear();
        customerId = null;
        loginMethod = null;
        uploads = 0;
        resumed = false;
        lastIntent = null;
    }
}
