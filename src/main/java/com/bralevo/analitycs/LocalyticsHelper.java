/*
 * Drives the Localytics SDK. init integrates it with the application context, sets the session
 * timeout and resets custom dimensions 0 to 2 to "unknown". start and stop report an activity
 * resume and pause to the SDK. Dimension 0 holds the customer id, and dimensions 1 and 2 mirror
 * two balance-related profile attributes passed through setProfileAttribute. Logging out uploads
 * the logout and resets all three dimensions. Each method catches and prints its own exceptions,
 * and init, start and stop rely on setMainActivity having stored the activity.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.localytics.android.Localytics;
import com.bralevo.PokerLog;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsHelper {

    private static final String TAG  = "LocalyticsHelper";

    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
    }

    public static void init(final String appKey) {
        PokerLog.i(TAG, "LocalyticsHelper.init() " + appKey);
        try {
            Localytics.setLoggingEnabled(true);
            Localytics.integrate(activity_.getApplicationContext(), appKey);
            // The L suffix makes the timeout argument a long, 1800.
            Localytics.setOption("session_timeout", 30 * 60L); // 30 * 60 secs = 30 min
            // Dimensions 0 to 2 report "unknown" until setCustomerId or a matching
            // setProfileAttribute overwrites them.
            Localytics.setCustomDimension(0,"unknown");
            Localytics.setCustomDimension(1,"unknown");
            Localytics.setCustomDimension(2,"unknown");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void start() {
        PokerLog.i(TAG, "LocalyticsHelper.start()");
        try {
            // The SDK receives the stored activity, not one passed in, so start must come after
            // setMainActivity.
            Localytics.onActivityResume(activity_);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        PokerLog.i(TAG, "LocalyticsHelper.stop()");
        try {
            Localytics.onActivityPause(activity_);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(final String aEvent) {
        PokerLog.i(TAG, "LocalyticsHelper.trackEvent() " + aEvent);
        try {
            Localytics.tagEvent(aEvent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void trackScreen(final String aScreen) {
        PokerLog.i(TAG, "LocalyticsHelper.trackScreen() " + aScreen);
        try {
            Localytics.tagScreen(aScreen);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void trackEvent(final String aEvent, final Map<String, String> aParam) {
        PokerLog.i(TAG, "LocalyticsHelper.trackEventWithParam() " + aEvent);
        // The map is read outside the try block, so a null aParam throws to the caller.
        PokerLog.i(TAG, "LocalyticsHelper.trackEventWithParam() " + aParam.toString());
        try {
            // The map goes straight to the SDK as event attributes, for example tagEvent("Join",
            // {"stake":"low"}).
            Localytics.tagEvent(aEvent, aParam);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void tagCustomerLoggedIn(final String sId) {
        PokerLog.i(TAG, "LocalyticsHelper.tagCustomerLoggedIn() " + sId);
        try {
            Localytics.tagCustomerLoggedIn(null, "Native", new HashMap<String, String>());
            // upload asks the SDK to send its queued data now rather than waiting for its own
            // schedule.
            Localytics.upload();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void tagLoggedOut() {
        PokerLog.i(TAG, "LocalyticsHelper.tagLoggedOut() ");
        try {
            Localytics.tagCustomerLoggedOut(new HashMap<String, String>());
            Localytics.upload();
            // The logout is uploaded before the reset, and the reset restores the same "unknown"
            // values that init sets.
            Localytics.setCustomDimension(0,"unknown");
            Localytics.setCustomDimension(1,"unknown");
            Localytics.setCustomDimension(2,"unknown");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setProfileAttribute(final String sKey, final  String sValue) {
        PokerLog.i(TAG, "LocalyticsHelper.setProfileAttribute() " + sKey);
        try {
            Localytics.setProfileAttribute(sKey, sValue, Localytics.ProfileScope.APPLICATION);
            // Only these two exact keys also update a dimension: the first-login key goes to
            // dimension 1 and the last-session key to dimension 2. For example, "Is positive
            // balance on last session" with "true" sets both the attribute and dimension 2 to
            // "true". A null key matches neither, because the literal is the receiver of equals.
            if("Is positive balance on first login".equals(sKey)) {
                setCustomDimension(1, sValue);
            }
            else if("Is positive balance on last session".equals(sKey)) {
                setCustomDimension(2, sValue);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomDimension(final int dimension, final String sValue) {
        PokerLog.i(TAG, "LocalyticsHelper.setCustomDimension() " + dimension);
        try {
            Localytics.setCustomDimension(dimension, sValue);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomerId(final String sId) {
        PokerLog.i(TAG, "LocalyticsHelper.setCustomerId() " + sId);
        try {
            // The id is written to dimension 0 as well as set as the customer id, replacing the
            // "unknown" that init placed there.
            Localytics.setCustomDimension(0, sId);
            Localytics.setCustomerId(sId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        PokerLog.i(TAG, "LocalyticsHelper.onNewIntent()");
        try {
            // Hands the intent to the SDK along with the activity the caller passes, not the
            // stored one.
            Localytics.onNewIntent(activity, intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
