package com.bralevo.platform;

import android.app.Activity;

import com.bralevo.PokerLog;

/**
 * Screen state shared with Qt. isForeground starts true so that a web view created right after the
 * start may load; onResume and onPause keep it current and tell Qt.
 */
public class ScreenUtils
{
	private static final String TAG = "ScreenUtils";
	private static Activity activity_ = null;
	private static ScreenUtils instance_ = new ScreenUtils();

	public static boolean isForeground = true;

	public static void setMainActivity(Activity activity)
	{
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
	}

	public static ScreenUtils getInstance()
	{
		return instance_;
	}

	/**
	 * 1 when the smallest screen side is at least 600 dp (a tablet), 0 otherwise.
	 */
	public static int isTablet()
	{
		return activity_.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
	}

	public void onResume()
	{
		PokerLog.i(TAG, "onResume()");
		isForeground = true;
		nativeOnResume();
	}

	public void onPause()
	{
		PokerLog.i(TAG, "onPause()");
		isForeground = false;
		nativeOnPause();
	}

	public void onBackButton()
	{
		PokerLog.i(TAG, "onBackButton()");
		nativeOnBackButton();
	}

	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeOnBackButton();
}
