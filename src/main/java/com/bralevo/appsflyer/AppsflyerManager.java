/*
 * Wraps the AppsFlyer SDK in static methods shared across the app. setMainActivity stores the
 * Activity that initialize and both trackEvent overloads use for their context, so it has to run
 * before them. initialize registers a conversion listener and then starts tracking with the dev
 * key. Install conversion data is turned into a JSON string and passed to native code, and
 * conversion failures are passed on as the error message. Events can be tracked from a JSON
 * parameter string or from a ready-made map.
 */
package com.bralevo.appsflyer;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.JsonUtils;
import com.bralevo.PokerLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsflyerManager {
    
    private static final String TAG = "AppsflyerManager";
    
    /**
     * Its application context and Application are used by initialize and by both trackEvent
     * overloads; setCustomerUserId does not use it.
     */
    private static Activity activity_;
    
    public static void setMainActivity(Activity mainActivity) {
        PokerLog.i(TAG, "setActivity()");
        activity_ = mainActivity;
    }

    public static void initialize(final String key) {

        PokerLog.i(TAG, "[AppsflyerManager]" + "Init Appsflyer devkey = " + key);
        try {
            // The listener is registered before startTracking is called, so it is already attached
            // when tracking starts.
            AppsFlyerLib.getInstance().registerConversionListener(activity_.getApplicationContext(), new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    PokerLog.i(TAG, "[AppsflyerManager]" + "onInstallConversionDataLoaded = " + conversionData.toString());
                    try {
                        // The conversion map becomes a JSON object and then a single string for
                        // the native side; any exception here is logged and printed, not rethrown.
                        String jsonString = JsonUtils.mapToJson(conversionData).toString();
                        onConversionDataReceived(jsonString);
                    } catch (Exception e) {
                        PokerLog.i(TAG, "[AppsflyerManager]" + "onInstallConversionDataLoaded [exception]");
                        e.printStackTrace();
                    }
                }
                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    PokerLog.d(TAG, "[AppsflyerManager]" + "error getting conversion data: " + errorMessage);
                    try {
                        // Exceptions thrown by the native failure handler are only printed, so
                        // they never escape the SDK callback.
                        onConversionDataRequestFailure(errorMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    // Both attribution callbacks only log; nothing from them reaches native code.
                    PokerLog.i(TAG, "[AppsflyerManager]"  + "SendTrackingFunction onAppOpenAttribution");
                }
                @Override
                public void onAttributionFailure(String errorMessage) {
                    PokerLog.i(TAG, "[AppsflyerManager]"  + "SendTrackingFunction onAttributionFailure");
                }
            });

            PokerLog.i(TAG, "[AppsflyerManager]" + "AppsFlyerLib.getInstance().startTracking devkey = " + key);
            // An exception from listener registration or from the start call, including a
            // NullPointerException when activity_ is unset, is caught below, so initialize never
            // throws.
            AppsFlyerLib.getInstance().startTracking(activity_.getApplication(), key);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * These native methods receive the outcome of the install conversion callbacks above.
     */
    public static native void onConversionDataReceived(String conversionDataJsonString);
    public static native void onConversionDataRequestFailure(String errorMessage);
    public static native boolean isDebug();

    public static void setCustomUserID(String userID) {
        PokerLog.i(TAG, "[AppsflyerManager]" + "setCustomUserID: " + userID);
        // Only adds its own log line before delegating to setCustomerUserId.
        setCustomerUserId(userID);
    }

    public static void trackEvent(String in_event_name, String event_params_json) {
        PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent");
        Map<String, Object> params;
        try {
            // If the text is not a JSON object, for example "[1,2]", parsing throws and the event
            // is still sent below with an empty map.
            params = JsonUtils.jsonToMap(new JSONObject(event_params_json));
        } catch (Exception e) {
            // Fall back to sending the event without parameters
            PokerLog.w(TAG, "[AppsflyerManager]" + "trackEvent [params not created]");
            e.printStackTrace();
            params = new HashMap<String, Object>();
        }
        try {
            PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [start send] event = " + in_event_name);
            PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [start send] param = " + params.toString());
            // A send failure is logged as not sent and printed rather than thrown.
            AppsFlyerLib.getInstance().trackEvent(activity_.getApplicationContext(), in_event_name, params);
            PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [sended]");
        } catch (Exception e) {
            PokerLog.w(TAG, "[AppsflyerManager]" + "trackEvent [not send]");
            e.printStackTrace();
        }
    }

    /**
     * Sends the given map as is and has no try block, so exceptions from logging or the SDK reach
     * the caller; a null map fails at toString before anything is sent.
     */
    public static void trackEvent(String in_event_name, Map<String, Object> in_event_params) {

        PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [start send] event = " + in_event_name);
        PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [start send] param = " + in_event_params.toString());
        AppsFlyerLib.getInstance().trackEvent(activity_.getApplicationContext(), in_event_name, in_event_params);
        PokerLog.i(TAG, "[AppsflyerManager]" + "trackEvent [sended]");

    }

    public static void setCustomerUserId(String userID) {

        PokerLog.i(TAG, "[AppsflyerManager]" + "setCustomerUserId [" + userID + "]");
        AppsFlyerLib.getInstance().setCustomerUserId(userID);
    }
}
