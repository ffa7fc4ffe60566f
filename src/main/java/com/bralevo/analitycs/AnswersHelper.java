/*
 * Sends custom events, screen views and a customer id to Crashlytics and its Answers module,
 * writing each call to PokerLog first. Every method is static and catches any exception inside its
 * try block, prints it, and returns normally.
 */
package com.bralevo.analitycs;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.bralevo.PokerLog;

import java.util.Map;

public class AnswersHelper {
    private static final String TAG  = "AnswersHelper";

    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "AnswersHelper.setActivity()");
        activity_ = activity;
    }

    public static void trackEvent(final String aEvent) {
        PokerLog.i(TAG, "AnswersHelper.trackEvent() " + aEvent);
        try {
            // The null check turns the call into a no-op whenever getInstance returns no instance.
            Answers answers = Answers.getInstance();
            if( answers != null ) {
                answers.logCustom(new CustomEvent(aEvent));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void trackScreen(final String aScreen) {
        PokerLog.i(TAG, "AnswersHelper.trackScreen() " + aScreen);
        try {
            Answers answers = Answers.getInstance();
            if( answers != null ) {
                // Screens are reported as content-view events named after the screen string, so
                // trackScreen("Lobby") logs a content view named Lobby.
                ContentViewEvent event = new ContentViewEvent();
                event.putContentName(aScreen);
                answers.logContentView(event);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void trackEvent(final String aEvent, final Map<String, String> aParam) {
        PokerLog.i(TAG, "AnswersHelper.trackEventWithParam() " + aEvent);
        // aParam.toString() runs outside the try block, so a null map throws NullPointerException
        // to the caller instead of being caught.
        PokerLog.i(TAG, "AnswersHelper.trackEventWithParam() " + aParam.toString());
        try {
            CustomEvent event = new CustomEvent(aEvent);
            // Every map entry becomes a custom attribute on the same event, so {"table":"6max"} is
            // attached as attribute table with value 6max.
            for(Map.Entry<String, String> mentry : aParam.entrySet()) {
                event.putCustomAttribute(mentry.getKey(), mentry.getValue());
            }
            Answers answers = Answers.getInstance();
            if( answers != null ) {
                answers.logCustom(event);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void setCustomerId(final String sId) {
        PokerLog.i(TAG, "Crashlytics.setCustomerId() " + sId);
        try {
            // The customer id is stored as the Crashlytics user name, which ties it to later crash
            // reports.
            Crashlytics.setUserName(sId);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
