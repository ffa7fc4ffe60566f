/*
 * Stand-in for Urban Airship's PushManager (GCM-era SDK, not served from a public registry):
 * keeps the notification factory and whether user notifications are on.
 */
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {
    public DefaultNotificationFactory notificationFactory;
    public boolean userNotificationsEnabled;

    public void setNotificationFactory(DefaultNotificationFactory factory) {
        notificationFactory = factory;
        Log.i("PushManager", "setNotificationFactory " + factory);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
        Log.i("PushManager", "setUserNotificationsEnabled " + enabled);
    }
}
