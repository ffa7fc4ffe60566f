/*
 * Passes the data URI of an incoming Intent to native code as a string, and logs each case.
 */
package com.bralevo.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.bralevo.PokerLog;

public class DeeplinkHelper{

	/**
	 * A null Intent or an Intent without a data URI only logs and returns; any exception,
	 * including one from the native call, is logged and not rethrown.
	 */
	public static void checkUrl(Intent intent) {
		try {
			if (intent == null) {
				PokerLog.i(TAG, "checkUrl() intent: null");
				return;
			}

			Uri uri = intent.getData();
			if (uri != null) {
				PokerLog.i(TAG, "checkUrl() uri: " + uri.toString());
				nativeHandleUrl(uri.toString());
			} else {
				PokerLog.i(TAG, "checkUrl() uri: null");
			}
		} catch (Exception e) {
			PokerLog.e(TAG, "checkUrl() Exception: " + e.toString());
		}
	}

	private static final String TAG = "DeeplinkHelper";
	public static native void nativeHandleUrl(String url);
}
