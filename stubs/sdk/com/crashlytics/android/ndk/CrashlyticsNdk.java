/*
 * Stand-in for Fabric's Crashlytics NDK kit (not served from a public registry): a kit object to
 * pass to Fabric.with; it reports nothing itself.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
