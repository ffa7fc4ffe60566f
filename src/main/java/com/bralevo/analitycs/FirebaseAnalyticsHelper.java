/*
 * Sends events and screen names to Firebase Analytics and sets the Crashlytics user name as the
 * customer id. setMainActivity stores the activity and fetches the FirebaseAnalytics instance, and
 * every tracking method depends on both. If a tracking method runs before that call, it throws
 * NullPointerException, which its catch block prints and drops.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bralevo.PokerLog;

import java.util.Map;

public class FirebaseAnalyticsHelper {

    private static final String TAG  = "FirebaseAnalyticsHelper";

    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Activity mActivity;
    
    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setActivity()");

        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public static void trackEvent(final String eventName) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEvent() " + eventName);
        try {
            // One name fills both the item id and the item name of a select-content event, with
            // the content type fixed to "string". For example, trackEvent("Deposit") logs
            // select_content whose item id and item name are both Deposit.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "string");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackScreen(final String screenName) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackScreen() " + screenName);
        try {
            // Binds the screen name to the stored activity. The null class override leaves the
            // activity's own class name as the screen class.
            mFirebaseAnalytics.setCurrentScreen(mActivity, screenName, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(final String eventName, final Map<String, String> params) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + eventName);
        // The map is read outside the try block, so a null params throws to the caller.
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + params.toString());
        try {
            Bundle bundle = new Bundle();
            // Each map entry becomes a string parameter of the logged event.
            for (Map.Entry<String, String> mentry : params.entrySet()) {
                bundle.putString(mentry.getKey(), mentry.getValue());
            }
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomerId(final String customerId) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setCustomerId() " + customerId);
        try {
            // The id goes to Crashlytics as the user name, the same call AnswersHelper makes,
            // rather than to Firebase Analytics.
            Crashlytics.setUserName(customerId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
