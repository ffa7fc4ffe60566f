/*
 * Passes the app's main activity on to the five analytics helpers and forwards lifecycle hooks:
 * new intents go to the Localytics helper and resumes go to the Hasoffers helper. setMainActivity
 * has to run first, because helpers such as the Facebook one post their work through the activity
 * they store.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.bralevo.PokerLog;

public class Analytics {
    private static final String TAG = "Analytics";

    private static Activity activity_;

    /**
     * Each helper keeps its own copy of the activity reference. The Firebase helper also fetches
     * its analytics instance during this call.
     */
    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;

        // call helpers
        LocalyticsHelper.setMainActivity(activity_);
        AnswersHelper.setMainActivity(activity_);
        FacebookHelper.setMainActivity(activity_);
        HasoffersHelper.setMainActivity(activity_);
        FirebaseAnalyticsHelper.setMainActivity(activity_);
    }
    
    public static void onNewIntent(Activity activity, Intent intent)
    {
        PokerLog.i(TAG, "onNewIntent()");
    	LocalyticsHelper.onNewIntent(activity, intent);
    } 

    public static void onResume(Activity activity)
    {
        HasoffersHelper.onResume(activity_);
    }
}
