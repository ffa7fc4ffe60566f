/*
 * Stand-in for Urban Airship's DefaultNotificationFactory (GCM-era SDK, not served from a public
 * registry): keeps the icon and colour it is given.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory {
    public final Context context;
    public int smallIconId;
    public int color;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setSmallIconId(int id) {
        smallIconId = id;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "DefaultNotificationFactory smallIconId=" + smallIconId + " color=" + color;
    }
}
