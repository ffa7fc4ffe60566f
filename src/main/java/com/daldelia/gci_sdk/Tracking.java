/*
 * Sends login, registration, deposit and page-change events to Appsee and AppsFlyer. A static
 * singleton keeps the context from its first getInstance call. Event values are built as maps.
 * Login reads the Appsee prefix from GCISDK's InitParams, so startSDK must have run first.
 */
package com.daldelia.gci_sdk;

import android.content.Context;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {

    /**
     * Passed to every AppsFlyer trackEvent call.
     */
    static Context mContext;
    protected static Tracking mInstance = null;

    protected static Tracking getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new Tracking();
            // The context is assigned only when the instance is created; later contexts are
            // ignored.
            mContext = context;
        }
        return mInstance;
    }

    public void trackLogin(String userName, String playerCode)
    {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("userName", userName);
        eventValue.put("playerCode", playerCode);
        // The device clock in milliseconds, stored as a string.
        eventValue.put("timeStamp", String.valueOf(System.currentTimeMillis()));

        // Without a prefix, Appsee gets neither the event nor a user ID, but AppsFlyer still runs.
        if(GCISDK.getInstance().getInitParams().ApseePrefix == null) {
            LogManager.logMessage("ApseePrefix is empty");
        } else {
            Appsee.addEvent("login", eventValue);
            // Example: prefix "GC_" and playerCode "123" give the Appsee user ID "GC_123".
            Appsee.setUserId(GCISDK.getInstance().getInitParams().ApseePrefix + playerCode);
        }
        // AppsFlyer's customer ID is the raw player code, without the prefix.
        AppsFlyerLib.getInstance().setCustomerUserId(playerCode);
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_login", eventValue);

    }

    public void trackRegistration(String userName, String playerCode)
    { 	
    	Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("userName", userName);
        eventValue.put("playerCode", playerCode);
        eventValue.put("timeStamp", String.valueOf(System.currentTimeMillis()));

        //now we track Appsee
        Appsee.addEvent("registration", eventValue);
        //now we track Appsflyer
        AppsFlyerLib.getInstance().setCustomerUserId(playerCode);
        // Unlike login, registration reaches Appsee with no prefix check.
        AppsFlyerLib.getInstance().trackEvent(mContext, "af_complete_registration", eventValue);

    }

    public void trackDeposit(JSONObject deposit)
    {
        try {
            //strip the currency sign and anything else that is not part of the number
            String amount = deposit.getString("amount").replaceAll("[^\\d.]", "");
            // Example: "$1,234.50" strips to "1234.50" and parses to 1234.5. Text with two dots or
            // no digits throws NumberFormatException, which is caught below.
            double finalVal = Double.parseDouble(amount);


            // A zero amount sends nothing. Because the minus sign is stripped, a negative amount
            // counts as positive.
            if (finalVal > 0.0)
            {
                // All four fields are required; a missing one throws before any event is sent.
                String playerCode = deposit.getString("playerCode");
                String depositCount = deposit.getString("depositCount");
                String currency = deposit.getString("currency");
                String timestamp = deposit.getString("timestamp");

                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("playerCode", playerCode);
                eventValue.put("totalDepositCount", depositCount);
                eventValue.put("timeStamp", timestamp);
                // amount is stored as a double, while the other values stay strings.
                eventValue.put("amount", finalVal);

                Appsee.addEvent("deposit", eventValue);

                // Only a depositCount of exactly "1" reaches AppsFlyer as af_purchase. The
                // currency and revenue keys are added to the map after the Appsee call.
                if(depositCount.equals("1"))
                {
                    eventValue.put("af_currency", currency);
                    eventValue.put("af_revenue", finalVal);
                    AppsFlyerLib.getInstance().setCustomerUserId(playerCode);
                    AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

    }

    public void trackPageChange(String title)
    { 	
    	// Page titles from page:rendered become Appsee screen names.
    	Appsee.startScreen(title);       
    }
}
