/*
 * Forwards activity events to per-service helper classes. setMainActivity stores the activity and
 * passes it to four helpers. onNewIntent forwards the intent to one helper. onResume passes the
 * stored main activity to one helper, not its own argument, so setMainActivity must run first.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.bralevo.PokerLog;

public class Analitycs
{
    private static final String TAG = "Analitycs";
    private static Activity activity_ = null;


    public static void setMainActivity(Activity mainActivity)
    {
        PokerLog.i(TAG,"setActivity()");

        activity_ = mainActivity;

        LocalyticsHelper.setMainActivity(activity_);
        AnswersHelper.setMainActivity(activity_);
        FacebookHelper.setMainActivity(activity_);
        HasoffersHelper.setMainActivity(activity_);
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
