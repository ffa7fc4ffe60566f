package com.bralevo.platform;

import android.app.Activity;

import com.bralevo.PokerLog;

public class SystemInfo
{
	private static final String TAG = "SystemInfo";
	private static Activity activity_ = null;

	public static void setMainActivity(Activity activity)
	{
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
	}
}
