/*
 * Sets up Airship push notifications for an Android activity, using app keys, secrets, a sender id
 * and a production flag that come from native methods. A caller first stores the activity through
 * setMainActivity. init then checks the "uairship.on" setting from the XML parser; if it is on,
 * init builds the config and takes off on the UI thread, installing a notification factory once
 * the library reports it is ready. onResume rechecks the same setting and asks the Play services
 * helper to handle any error while the Play Store is available.
 */
package com.bralevo.uairship;

import android.app.Activity;
import android.util.Log;

import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class UAitshipHelper {
    private static final String TAG = "UAitshipHelper";

    /**
     * These are implemented in native code, and their values flow unchanged into the log lines and
     * into the config builder in init.
     */
    public static native String getDevAppKey();
    public static native String getDevAppSecret();
    public static native String getProdAppKey();
    public static native String getProdAppSecret();
    public static native String getSenderId();
    public static native boolean isProduction();

    /**
     * Shared by init, the ready callback and onResume, and stays null until setMainActivity runs.
     */
    private static Activity activity_ = null;
    public static void setMainActivity(Activity mainActivity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = mainActivity;
    }

    public static void init()
    {
        PokerLog.i(TAG, "init()");

        // Without the activity there are no resources, package name or application to build the
        // config from, so init stops here.
        if(activity_==null)
        {
            PokerLog.e(TAG, "init() activity_ == null");
            return;
        }

        PokerLog.i(TAG, "init() getDevAppKey = "+getDevAppKey());
        PokerLog.i(TAG, "init() getProdAppKey = "+getProdAppKey());
        PokerLog.i(TAG, "init() getSenderId = "+getSenderId());
        PokerLog.i(TAG, "init() isProduction = "+isProduction());


        // Push setup is gated by this setting; when it is false no config is built and takeOff is
        // never called.
        if(!JavaXMLParser.getInstance().GetXMLValueAsBool("uairship.on"))
        {
            return;
        }

        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                try {
                    // getIdentifier returns 0 when no drawable by that name exists in the app
                    // package, and that value is then used for both the config icon and the
                    // factory icon.
                    final int resID = activity_.getResources().getIdentifier("ic_notification", "drawable", activity_.getPackageName());
                    PokerLog.i(TAG, "init() resID = "+resID);
                    AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                            .setInProduction(isProduction())
                            .setDevelopmentAppKey(getDevAppKey())
                            .setDevelopmentAppSecret(getDevAppSecret())
                            .setProductionAppKey(getProdAppKey())
                            .setProductionAppSecret(getProdAppSecret())
                            .setGcmSender(getSenderId())
                            .setNotificationIcon(resID)
                            .build();

                    // Take off
                    UAirship.takeOff(activity_.getApplication(), options, new UAirship.OnReadyCallback() {
                        @Override
                        public void onAirshipReady(UAirship airship) {
                            // After calling takeOff, you can configure UAirship instances or listeners
                            DefaultNotificationFactory factory = new DefaultNotificationFactory(activity_.getApplication());
                            // resID is captured from the enclosing run, so the factory's small
                            // icon matches the icon given in the config.
                            factory.setSmallIconId(resID);
                            factory.setColor(0);
                            airship.getPushManager().setNotificationFactory(factory);

                            // User-facing notifications are turned on only after the factory is
                            // installed.
                            airship.getPushManager().setUserNotificationsEnabled(true);
                        }
                    });
                }
                catch(Exception ex){
                    // A failure while building options or taking off is only printed, and init has
                    // already returned to its caller, so nothing reports it further.
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void onResume()
    {
        boolean enabled = JavaXMLParser.getInstance().GetXMLValueAsBool("uairship.on");
        Log.i("UAirship", "onResume: "+enabled);

        if(!enabled)
        {
            return;
        }

        // handleAnyPlayServicesError is reached only when the Play Store check passes.
        if ( PlayServicesUtils.isGooglePlayStoreAvailable(activity_) ) {
            PlayServicesUtils.handleAnyPlayServicesError(activity_);
        }
    }
}
