/*
 * Starts the Appsee and AppsFlyer tracking libraries from an InitParams bundle and turns AppsFlyer
 * install-attribution data into an affiliate object literal for the page. A lazily created
 * singleton holds the state: startSDK stores the application and parameters in static fields, then
 * initTracking starts each library only when its keys are present. The conversion listener picks a
 * profile ID and creferer from the attribution data, falling back to InitParams defaults, and
 * stores the formatted result in affiliateJSON, which MessageDelegateInterface reads. startSDK
 * must run before Tracking calls getInitParams, or that read finds null.
 */
package com.daldelia.gci_sdk;

import android.app.Application;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import org.json.JSONObject;

public class GCISDK {

    private static GCISDK mInstance = null;
    /**
     * Read by LogManager; while this is false, every logMessage call is dropped.
     */
    public boolean debug = false;
    /**
     * Static, so it is shared regardless of instance; only startSDK sets it.
     */
    private static Application application;
    /**
     * Returned by getInitParams; it is null until startSDK runs.
     */
    private static InitParams initParams;
    /**
     * Written from the AppsFlyer callback and read by the bridge's retry loop in
     * MessageDelegateInterface.
     */
    private String affiliateJSON;

    public static InitParams getInitParams() {
        return initParams;
    }

    public String getAffiliateJSON() {
        return affiliateJSON;
    }

    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static GCISDK getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new GCISDK();
        }
        return mInstance;
    }

    /**
     * Entry point for the host app: it records the application and parameters, then starts
     * tracking. A null ip makes initTracking throw on its first field read.
     */
    public void startSDK(Application app, final InitParams ip)
    {
        initParams = ip;
        application = app;
        initTracking();
    }

    /**
     * Each library is started on its own. A null Appsee key skips only Appsee. AppsFlyer also
     * needs all seven attribution defaults to be non-null before tracking starts and the listener
     * is set up.
     */
    private void initTracking() {
        if(initParams.APPSEE_API_KEY == null) {
            LogManager.logMessage("APPSEE_API_KEY is empty");
        } else {
            Appsee.start(initParams.APPSEE_API_KEY);
        }

        if(initParams.APPSFLYER_DEV_KEY == null) {
            LogManager.logMessage("APPSFLYER_DEV_KEY is empty");
        } else {
            // Only null is checked here; an empty string passes and is used as-is in the affiliate
            // data.
            if (initParams.ADVERTISER == null || initParams.CREFERER == null || initParams.MISSING_CREFERER == null || initParams.MISSING_PROFILE_ID == null || initParams.PROFILE_ID == null || initParams.SYSTEM_UNAVAILABLE_CREFERER == null || initParams.SYSTEM_UNAVAILABLE_PROFILE_ID == null) {
                LogManager.logMessage("Verify that Appsflyer parameters are not empty");
            } else {
                // Tracking starts before the conversion listener is registered, and both use the
                // stored application.
                AppsFlyerLib.getInstance().startTracking(application, initParams.APPSFLYER_DEV_KEY);
                AppsFlyerLib.getInstance().registerConversionListener(application.getApplicationContext(), new AppsFlyerConversionListener() {
                    @Override
                    public void onInstallConversionDataLoaded(Map<String,String> conversionData) {
                        // Dumps every attribution key and value; these show only when debug is on.
                        for (String attrName : conversionData.keySet()) {
                            LogManager.logMessage(AppsFlyerLib.LOG_TAG + " attribute: " + attrName + " = " + conversionData.get(attrName));
                        }

                        // Starts from the configured defaults. These survive when af_status is
                        // anything other than Non-organic or Error, as with organic installs.
                        String advertiser = initParams.ADVERTISER;
                        String creferer = initParams.CREFERER;
                        String profileId = initParams.PROFILE_ID;

                        if(conversionData.get("af_status").equals("Non-organic")) {
                            // When is_fb parses as true, the pair comes from adset, otherwise from
                            // campaign; both use the form profileId@@@creferer.
                            if (Boolean.parseBoolean(conversionData.get("is_fb"))) {
                                // String.valueOf turns a missing adset into "null", which has no
                                // separator and so keeps the defaults. Example: "P123@@@ref9"
                                // gives profileId P123 and creferer ref9; any segments after the
                                // second are ignored.
                                String[] split = String.valueOf(conversionData.get("adset")).split("@@@");
                                if (split.length >= 2) {
                                    profileId = split[0];
                                    creferer = split[1];
                                }
                            } else {
                                // Without a separator in the campaign name, the values come from
                                // af_sub1 to af_sub3 instead.
                                String[] split = String.valueOf(conversionData.get("campaign")).split("@@@");
                                if (split.length >= 2) {
                                    profileId = split[0];
                                    creferer = split[1];
                                } else {
                                    //set your default values if you don't pass them through directly in the campaign name
                                    profileId = conversionData.get("af_sub1");
                                    // A literal "null" string counts as missing, the same as null
                                    // or empty.
                                    if (profileId == null || profileId.equals("null") || profileId.isEmpty()) {
                                        profileId = initParams.MISSING_PROFILE_ID;
                                    }

                                    creferer = conversionData.get("af_sub2");
                                    if (creferer == null || creferer.equals("null") || creferer.isEmpty()) {
                                        creferer = initParams.MISSING_CREFERER;
                                    } else {
                                        String creferer_sub = conversionData.get("af_sub3");
                                        if (creferer_sub != null && !creferer_sub.equals("null") && !creferer_sub.isEmpty()) {
                                            // Example: af_sub2 "abc" and af_sub3 "42" give
                                            // creferer "abcc_42"; an absent af_sub3 leaves "abc"
                                            // unchanged.
                                            creferer = String.format("%sc_%s", creferer, creferer_sub);
                                        }
                                    }
                                }
                            }
                        } else if(conversionData.get("af_status").equals("Error")){
                            // An attribution error swaps in the system-unavailable pair. No branch
                            // changes advertiser, so it is always the configured value.
                            profileId = initParams.SYSTEM_UNAVAILABLE_PROFILE_ID;
                            creferer = initParams.SYSTEM_UNAVAILABLE_CREFERER;
                        }

                        LogManager.logMessage(AppsFlyerLib.LOG_TAG + " advertiser:" + advertiser + " creferer:" + creferer + " profileid:" + profileId);

                        // The keys are left unquoted, so this is a JavaScript object literal
                        // rather than strict JSON; String.valueOf turns a null field into the
                        // quoted text "null".
                        // This stays null until attribution arrives; MessageDelegateInterface
                        // polls for it before passing it to the page.
                        affiliateJSON = String.format("{advertiser:%s,creferer:%s,profileid:%s}",
                                JSONObject.quote(String.valueOf(advertiser)),
                                JSONObject.quote(String.valueOf(creferer)),
                                JSONObject.quote(String.valueOf(profileId)));
                    }

                    @Override
                    public void onInstallConversionFailure(String errorMessage) {

                        // A failure only logs. affiliateJSON stays null, so the bridge keeps
                        // rechecking for it.
                        LogManager.logMessage(AppsFlyerLib.LOG_TAG + " error getting conversion data: " + errorMessage);
                    }

                    // App-open attribution is ignored; only install conversion data sets
                    // affiliateJSON.
                    @Override
                    public void onAppOpenAttribution(Map<String, String> conversionData) {

                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {

                        LogManager.logMessage(AppsFlyerLib.LOG_TAG + " error onAttributionFailure : " + errorMessage);
                    }
                });
            }
        }
    }
}
