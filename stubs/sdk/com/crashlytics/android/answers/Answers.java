/*
 * Stand-in for Fabric's Answers kit (not served from a public registry): keeps the events the
 * app logs.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static final List<CustomEvent> customEvents = new ArrayList<>();
    public static final List<ContentViewEvent> contentViews = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Events are only kept and logged here; the real kit sends each one to its backend.
     */
    public void logCustom(CustomEvent event) {
        customEvents.add(event);
        Log.i(TAG, "logCustom " + event.name + " " + event.attributes);
    }

    public void logContentView(ContentViewEvent event) {
        contentViews.add(event);
        Log.i(TAG, "logContentView " + event.contentName);
    }

    public static void reset() {
        customEvents.clear();
        contentViews.clear();
    }
}
