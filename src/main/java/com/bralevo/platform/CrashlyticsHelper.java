/*
 * Forwards log lines and typed custom keys to Crashlytics through static methods. Each setter also
 * writes the key and value to the Android log under the tag CrashlyticsHelper, while log sends its
 * text only to Crashlytics.
 */
package com.bralevo.platform;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Helper class for Crashlytics related functions
 */
public class CrashlyticsHelper{
	
	public static void log(String text) {
		Crashlytics.log(text);
	}
	public static void setFloat(String key, float value) {
		Log.i("CrashlyticsHelper", "CrashlyticsHelper.setFloat[" + key + "] : [" + value + "]");
		Crashlytics.setFloat(key, value);
	}
	public static void setInt(String key, int value) {
	Log.i("CrashlyticsHelper", "CrashlyticsHelper.setInt[" + key + "] : [" + value + "]");

		Crashlytics.setInt(key, value);
	}
	public static void setString(String key, String value) {
		Log.i("CrashlyticsHelper", "CrashlyticsHelper.setString[" + key + "] : [" + value + "]");
		Crashlytics.setString(key, value);
	}
}
