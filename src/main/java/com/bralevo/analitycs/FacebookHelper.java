/*
 * Wraps the Facebook SDK app-events logger in static methods that post their SDK calls to the
 * stored activity's UI thread. init sets the application id, initialises the SDK, activates
 * app-event tracking and creates the logger, then calls start, which sets the starter_ flag; stop
 * clears that flag. The tracking, profile and user-id methods reach the SDK only while the logger
 * exists and the flag is set, and otherwise they do nothing. setMainActivity has to run before the
 * others, since most of them call runOnUiThread on the stored activity; without it the exception
 * is caught and printed.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.bralevo.PokerLog;

import java.util.Map;

public class FacebookHelper {

    private static final String TAG  = "FacebookHelper";

    /**
     * Written only by start and stop and read only inside runnables, all of them on the UI thread,
     * so no synchronisation is needed.
     */
    private static boolean starter_ = false;
    private static Activity activity_;
    /**
     * Stays null until the runnable posted by init completes, and every gated method tests it
     * before touching the SDK.
     */
    private static AppEventsLogger logger_;
    
    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
    }

    public static void init(final String appkey) {
        PokerLog.i(TAG, "FacebookHelper.init() " + appkey);
        PokerLog.i(TAG, "FacebookHelper.init() activity = " + activity_);
        try {
            // runOnUiThread runs the setup at once on the UI thread but only queues it from any
            // other thread, so init can return before setup has happened.
            activity_.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        FacebookSdk.setApplicationId(appkey);
                        FacebookSdk.sdkInitialize(activity_.getApplicationContext());
                        AppEventsLogger.activateApp(activity_.getApplication()); //Set up event tracking based on activate/deactivate events in the SDK

                        // The logger is created last, so if any earlier step throws, logger_ stays
                        // null and later tracking calls are skipped.
                        logger_ = AppEventsLogger.newLogger(activity_, appkey);
                    }
                    catch(Exception e) {
                        PokerLog.e(TAG, "FacebookSdk.sdkInitialize failed ");
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // start posts its flag change after the setup runnable, and the UI thread runs posted
        // runnables in order, so starter_ becomes true only after the logger attempt.
        start();
    }

    public static void start() {
        PokerLog.i(TAG, "FacebookHelper.start()");
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    starter_ = true;
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        PokerLog.i(TAG, "FacebookHelper.stop()");
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    starter_ = false;
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(final String aEvent) {
        PokerLog.i(TAG, "FacebookHelper.trackEvent() " + aEvent);
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // logger_ shows that init succeeded and starter_ reflects the latest start
                        // or stop. If either check fails, the event is dropped and only logged as
                        // skipped.
                        if (logger_ != null && starter_ == true)
                            logger_.logEvent(aEvent);
                        else
                            PokerLog.i(TAG, "FacebookHelper.trackEvent() skipped");
                    } catch (Exception e) {
                        PokerLog.e(TAG, "FacebookHelper.trackEvent() skipped");
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackScreen(final String aScreen) {
        PokerLog.i(TAG, "FacebookHelper.trackScreen() " + aScreen);
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    // Screens are sent as plain app events named after the screen, and unlike
                    // trackEvent nothing is logged when they are skipped.
                    if (logger_ != null && starter_ == true)
                        logger_.logEvent(aScreen);
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void trackEvent(final String aEvent, final Map<String, String> aParam) {
        PokerLog.i(TAG, "FacebookHelper.trackEventWithParam() " + aEvent);
        // The map is read outside the try block, so a null aParam throws to the caller.
        PokerLog.i(TAG, "FacebookHelper.trackEventWithParam() " + aParam.toString());
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (logger_ != null && starter_ == true) {
                        Bundle bundle = new Bundle();
                        // The bundle is built inside the runnable, so it holds the map's contents
                        // at the moment the UI thread runs it, not at call time.
                        for(Map.Entry<String, String> mentry : aParam.entrySet()) {
                            bundle.putString(mentry.getKey(), mentry.getValue());
                        }
                        // The value-to-sum argument is 0, so only the event name and the string
                        // parameters carry data.
                        logger_.logEvent(aEvent, 0, bundle);
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void trackLoggedIn(final String sId) {
        PokerLog.i(TAG, "FacebookHelper.trackLoggedIn() " + sId);
    }

    public static void trackLoggedOut() {
        PokerLog.i(TAG, "trackLoggedIn.trackLoggedOut() ");
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    // Clearing the user id is gated like logging, so after stop the previously set
                    // id stays in place.
                    if (logger_ != null && starter_ == true)
                        AppEventsLogger.clearUserID();
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setProfileAttribute(final String sKey, final String sValue) {
        PokerLog.i(TAG, "FacebookHelper.setProfileAttribute() " + sKey);
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (logger_ != null && starter_ == true) {
                        Bundle params = new Bundle();
                        params.putString(sKey, sValue);
                        // The callback ignores the response, so the result of the property update
                        // is never checked.
                        AppEventsLogger.updateUserProperties(params, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomerId(final String sId) {
        PokerLog.i(TAG, "FacebookHelper.setCustomerId() " + sId);
        try {
            activity_.runOnUiThread(new Runnable() {
                public void run()
                {
                    if (logger_ != null && starter_ == true) {
                        // setUserID is static on AppEventsLogger rather than called on logger_, so
                        // the id applies to events from every logger in the app.
                        AppEventsLogger.setUserID(sId);
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
