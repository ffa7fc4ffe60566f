/*
 * Stand-in for Fabric Answers' ContentViewEvent (not served from a public registry): a content
 * (screen) view with its name.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent {
    public String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }
}
