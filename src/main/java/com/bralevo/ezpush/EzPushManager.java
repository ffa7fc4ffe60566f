package com.bralevo.ezpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bralevo.PokerLog;

/**
 * Hands the payload of the push notification that opened the app to Qt. The notification's
 * intent carries the payload as the string extra PAYLOAD_EXTRA.
 */
public class EzPushManager
{
	private static final String TAG = "EzPushManager";
	public static final String PAYLOAD_EXTRA = "payload";
	private static Activity activity_ = null;

	public static void setMainActivity(Activity activity)
	{
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
	}

	public static void checkIfAppOpenViaPushNotification(Intent intent)
	{
		if (intent == null) {
			PokerLog.i(TAG, "checkIfAppOpenViaPushNotification() intent: null");
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(PAYLOAD_EXTRA)) {
			String payload = extras.getString(PAYLOAD_EXTRA);
			PokerLog.i(TAG, "checkIfAppOpenViaPushNotification() payload: " + payload);
			nativeOnPushNotification(payload);
		} else {
			PokerLog.i(TAG, "checkIfAppOpenViaPushNotification() not opened via push");
		}
	}

	public static native void nativeOnPushNotification(String payload);
}
