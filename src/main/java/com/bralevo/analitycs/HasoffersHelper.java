package com.bralevo.analitycs;

import android.app.Activity;

import com.bralevo.PokerLog;

/**
 * No HasOffers SDK is linked: the session is only logged.
 */
public class HasoffersHelper {
    private static final String TAG  = "HasoffersHelper";

    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "HasoffersHelper.setActivity()");
        activity_ = activity;
    }

    public static void onResume(Activity activity)
    {
        PokerLog.i(TAG, "HasoffersHelper.onResume() session");
    }
}
