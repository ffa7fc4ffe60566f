/*
 * Stores a cookie for a domain in the shared WebView cookie store and logs what that store holds
 * for a domain. Both methods do nothing until setMainActivity has been given a non-null activity,
 * which PokerActivity.onCreate does. On API 26 and later the store is written out with
 * CookieManager.flush; on older releases a CookieSyncManager built from the activity's application
 * is synced instead.
 */
package com.bralevo;

import android.app.Activity;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtils
{
	private static final String TAG="CookieUtils";
	/**
	 * Serves as a readiness gate for both methods and, below API 26, as the source of the
	 * application context for CookieSyncManager.
	 */
	private static Activity activity_ = null;

    public static void setMainActivity(Activity activity)
    {
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
    }

	public static void setCookie(String domain, String cookieName, String cookieValue)
	{
		if (null == activity_)
			return;

		CookieManager lCookieManager = CookieManager.getInstance();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			lCookieManager.flush();
			lCookieManager.setAcceptCookie(true);
			// For setCookie("host", "sid", "42") the stored string is "sid=42; path=/;
			// domain=host;", so the cookie applies to every path on that domain.
			lCookieManager.setCookie(domain, cookieName + "=" + cookieValue + "; path=/; domain=" + domain + ";");
			lCookieManager.flush();
		}
		else
		{
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity_.getApplication());
			cookieSyncManager.sync();
	
			lCookieManager.setAcceptCookie(true);
			lCookieManager.setCookie(domain, cookieName + "=" + cookieValue + "; path=/; domain=" + domain + ";");
			cookieSyncManager.sync();
		}
	}

	public static void logCookie(String domain)
	{
		if (null == activity_)
			return;

		CookieManager lCookieManager = CookieManager.getInstance();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			lCookieManager.flush();
		}
		else
		{
			CookieSyncManager lCookieSyncMgr = CookieSyncManager.createInstance(activity_.getApplication());
			lCookieSyncMgr.sync();
		}

		lCookieManager.setAcceptCookie(true);

		// getCookie returns null when nothing is stored for the domain, and that case gets its own
		// log line.
		String cookie = lCookieManager.getCookie(domain);
		if (cookie != null)
			PokerLog.d(TAG, "[CookieUtils]cookie::LogCookie: " + cookie);
		else
			PokerLog.d(TAG, "[CookieUtils]cookie::LogCookie: cookie for domain [" + domain + "] not found");
	}
}
