/*
 * A public facade that forwards login, registration and deposit calls from host code to the shared
 * Tracking singleton, so the host app can report these events directly as well as through the page
 * bridge.
 */
package com.daldelia.gci_sdk;

import android.content.Context;

import org.json.JSONObject;

public class GCISDKtracker
{

    private Context context;

    private static GCISDKtracker mInstance = null;

    private GCISDKtracker(Context context)
    {
        this.context = context;
    }

    public static GCISDKtracker getInstance(Context context)
    {
        if (mInstance == null)
        {
            // Only the application context is kept. The context from the first call wins, and
            // later arguments are ignored.
            mInstance = new GCISDKtracker(context.getApplicationContext());
        }
        return mInstance;
    }


    public void registrationTracker(String userName, String playerCode)
    {
        Tracking.getInstance(context).trackRegistration(userName, playerCode);
    }

    public void LoginTracker(String userName, String playerCode)
    {
        Tracking.getInstance(context).trackLogin(userName, playerCode);
    }

    public void depositTracker(JSONObject deposit)
    {
        Tracking.getInstance(context).trackDeposit(deposit);
    }
}
