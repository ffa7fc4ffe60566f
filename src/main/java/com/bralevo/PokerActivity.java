/*
 * Hosts the Qt application as the main Android activity. onCreate puts a splash overlay on screen
 * before the Qt base class sets up, reports device and display details as crash-report keys, hands
 * this activity to each static helper, and checks the launch intent for push and deep-link data.
 * Lifecycle, back-key and permission callbacks are passed on to those helpers, but calls into
 * ScreenUtils wait until setQtApplicationStarted(true) marks the Qt side as running. Activity
 * results go to every listener registered by id. While resumed the screen is kept awake, and the
 * system bars are hidden again whenever focus or their visibility changes.
 */
package com.bralevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.bralevo.analitycs.Analytics;
import com.bralevo.appsflyer.AppsflyerManager;
import com.bralevo.deeplink.DeeplinkHelper;
import com.bralevo.ezpush.EzPushManager;
import com.bralevo.platform.BiometricAuthenticationHelper;
import com.bralevo.platform.CrashlyticsHelper;
import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.LogHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.uairship.UAitshipHelper;
import com.bralevo.xmlParser.JavaXMLParser;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;
import org.qtproject.qt5.android.bindings.QtApplication.InvokeResult;

public class PokerActivity extends QtActivity
{
	/**
	 * Added straight to the WindowManager as its own window, not to the activity layout; reset to
	 * null once it has been removed.
	 */
	private View mSplashScreen = null;
	/**
	 * Used only below API 18, where the window flag is not used; created on first need and then
	 * reused.
	 */
	private PowerManager.WakeLock wakeLock_ = null;
	/**
	 * Created with the activity, so the delayed splash removal and the permission retries run on
	 * the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays false until setQtApplicationStarted(true); until then resume, pause and back events
	 * are not passed to ScreenUtils.
	 */
	private boolean m_bQtApllicationStarted = false;
	/**
	 * Keys are listener ids written as decimal strings, e.g. id 7 is stored under "7".
	 */
	private Map<String, IPokerBaseResultListener> m_mapResultListeners = new HashMap<String, IPokerBaseResultListener>();
	private int currentOrientation;

	/**
	 * bEnable true lets the screen sleep and false keeps it on. API 18 and later use
	 * FLAG_KEEP_SCREEN_ON on the window; older releases use a screen-bright wake lock.
	 */
	@SuppressLint("InlinedApi")
	public void enableIdleTimer(boolean bEnable)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (bEnable) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else {
			if (wakeLock_ == null) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock_ = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AppUtils (SCREEN_BRIGHT_WAKE_LOCK)");
			}

			if (wakeLock_ != null) {
				if (bEnable) {
					// The isHeld checks pair one acquire with one release, so repeating a call
					// with the same flag changes nothing.
					if (wakeLock_.isHeld())
						wakeLock_.release();
				} else {
					if (!wakeLock_.isHeld())
						wakeLock_.acquire();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate so the overlay is already showing while the base class sets
		// up its content.
		addSplashScreenIfNeeded();

		super.onCreate(savedInstanceState);

		JavaXMLParser.getInstance().init(getApplication().getApplicationContext());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Log.i(getClass().getName(), "Init Fabric");
		// A Fabric start-up failure is only printed; the crash-key calls below still run inside
		// their own try block.
		try
		{
			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			CrashlyticsHelper.setString("kernel", System.getProperty("os.version"));
			CrashlyticsHelper.setString("Build.DEVICE", Build.DEVICE);
			CrashlyticsHelper.setString("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
			CrashlyticsHelper.setString("Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
			CrashlyticsHelper.setString("Build.VERSION.SDK", Build.VERSION.SDK);
			CrashlyticsHelper.setString("Build.BOARD", Build.BOARD);
			CrashlyticsHelper.setString("Build.BOOTLOADER", Build.BOOTLOADER);
			CrashlyticsHelper.setString("Build.BRAND", Build.BRAND);

			// API 21 and later give an array, and each entry gets an indexed key: a device with
			// two ABIs yields Build.SUPPORTED_ABIS[0] and Build.SUPPORTED_ABIS[1]. Older releases
			// report CPU_ABI and CPU_ABI2 instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				for (int i = 0; i < Build.SUPPORTED_ABIS.length; ++i)
				{
					CrashlyticsHelper.setString("Build.SUPPORTED_ABIS[" + i + "]", Build.SUPPORTED_ABIS[i]);
				}
			}
			else
			{
				CrashlyticsHelper.setString("Build.CPU_ABI", Build.CPU_ABI);
				CrashlyticsHelper.setString("Build.CPU_ABI2", Build.CPU_ABI2);
			}

			CrashlyticsHelper.setString("Build.DISPLAY", Build.DISPLAY);
			CrashlyticsHelper.setString("Build.FINGERPRINT", Build.FINGERPRINT);
			CrashlyticsHelper.setString("Build.HARDWARE", Build.HARDWARE);
			CrashlyticsHelper.setString("Build.HOST", Build.HOST);
			CrashlyticsHelper.setString("Build.ID", Build.ID);
			CrashlyticsHelper.setString("Build.MANUFACTURER", Build.MANUFACTURER);
			CrashlyticsHelper.setString("Build.MODEL", Build.MODEL);
			CrashlyticsHelper.setString("Build.PRODUCT", Build.PRODUCT);
			CrashlyticsHelper.setString("Build.SERIAL", Build.SERIAL);
			CrashlyticsHelper.setString("Build.TAGS", Build.TAGS);
			CrashlyticsHelper.setString("Build.TYPE", Build.TYPE);
			CrashlyticsHelper.setString("Build.UNKNOWN", Build.UNKNOWN);
			CrashlyticsHelper.setString("Build.USER", Build.USER);

			// Metrics are read once, from the default display at creation, and are not refreshed
			// after a rotation.
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			CrashlyticsHelper.setFloat("displayMetrics.density", displayMetrics.density);
			CrashlyticsHelper.setInt("displayMetrics.densityDpi", displayMetrics.densityDpi);
			CrashlyticsHelper.setFloat("displayMetrics.scaledDensity", displayMetrics.scaledDensity);
			CrashlyticsHelper.setInt("displayMetrics.heightPixels", displayMetrics.heightPixels);
			CrashlyticsHelper.setInt("displayMetrics.widthPixels", displayMetrics.widthPixels);
			CrashlyticsHelper.setFloat("displayMetrics.xdpi", displayMetrics.xdpi);
			CrashlyticsHelper.setFloat("displayMetrics.ydpi", displayMetrics.ydpi);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		PokerLog.i(getClass().getName(), "Package Name: " + this.getApplicationContext().getPackageName());
		PokerLog.i(getClass().getName(), "__onCreate()");

		if (getIntent() != null && getIntent().getExtras() != null)
			PokerLog.i(getClass().getName(), "__onCreate2()" + getIntent().getExtras().toString());
		// Each helper keeps this activity as static state, so this must happen before the helpers
		// are used; CookieUtils, for example, ignores calls until it is set.
		Analytics.setMainActivity(this);
		ScreenUtils.setMainActivity(this);
		SystemInfo.setMainActivity(this);
		DownloadTask.setMainActivity(this);
		LogHelper.setMainActivity(this);
		EzPushManager.setMainActivity(this);
		CookieUtils.setMainActivity(this);
		AppsflyerManager.setMainActivity(this);
		LocationHelper.setMainActivity(this);
		BiometricAuthenticationHelper.setMainActivity(this);

		// Only the launch intent is checked here; intents delivered later reach onNewIntent, which
		// repeats these checks.
		EzPushManager.checkIfAppOpenViaPushNotification(getIntent());

		//Check deeplink
		DeeplinkHelper.checkUrl(getIntent());

		UAitshipHelper.setMainActivity(this);
		// ScreenUtils.isTablet returns an int, and only 1 counts as a tablet. Tablets are held in
		// landscape, turned by the sensor; phones keep whatever orientation the manifest gives.
		boolean isTablet = (ScreenUtils.isTablet() == 1);

		if (isTablet)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Below API 19 the immersive flags in hideNavigationButtons are skipped, so fullscreen is
		// set with window flags here instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
		{
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().findViewById(android.R.id.content).requestLayout();
		}

		setStatusBarTranslucent(true);
		try
		{
			Resources res = getResources();

			// Resources are looked up by name at runtime. If "appsflyer.on" is missing,
			// getIdentifier returns 0 and getBoolean throws, which the catch below logs, so
			// AppsflyerManager is then not initialized.
			int appsflyerOnId = res.getIdentifier("appsflyer.on", "bool", getPackageName());
			if (res.getBoolean(appsflyerOnId))
			{
				int stringId = res.getIdentifier("appsflyer.devkey.android", "string", getPackageName());
				AppsflyerManager.initialize(getString(stringId));
			}
		}
		catch (Exception e)
		{
			PokerLog.i(getClass().getName(), "Cannot init AppsFlyer");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the activity meta-data entry "android.app.splash_screen_layout", inflates the layout
	 * it names and adds it as a full-screen window over the activity. The field check keeps a
	 * second overlay from being added; if the activity has no meta-data, the resulting exception
	 * is caught and no splash is shown.
	 */
	public void addSplashScreenIfNeeded()
	{
		try
		{
			Log.i(getClass().getName(), "addSplashScreenIfNeeded");
			ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			if (mSplashScreen == null && ai.metaData.containsKey("android.app.splash_screen_layout"))
			{
				Log.i(getClass().getName(), "splash screen is going to be created");
				mSplashScreen = getLayoutInflater()
						.inflate(ai.metaData.getInt("android.app.splash_screen_layout"), null);
				Log.i(getClass().getName(), "splash screen is going to be added");

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.gravity = Gravity.TOP;
				lp.x = 0;
				lp.y = 0;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;

				// Not focusable and not touchable, so input goes to the activity underneath;
				// FLAG_KEEP_SCREEN_ON holds the screen on only while the overlay exists.
				lp.flags = 0 | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

				lp.format = PixelFormat.TRANSLUCENT;
				lp.windowAnimations = 0;

				WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

				// The parent check avoids adding a view that is already attached to a window.
				if (mSplashScreen != null && mSplashScreen.getParent() == null)
				{
					Log.i(getClass().getName(), "Add splash screen to view");
					windowManager.addView(mSplashScreen, lp);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Waits 1000 ms on the main-thread handler, then hides the overlay and detaches it. The field
	 * is cleared only after removal, so a view with no parent stays referenced but invisible.
	 */
	public void hideSplashScreen()
	{
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PokerLog.i(getClass().getName(), "splash screen is going to be hidden");
				if (mSplashScreen != null) {
					mSplashScreen.setVisibility(View.INVISIBLE);
					WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					if (windowManager != null && mSplashScreen.getParent() != null) {
						windowManager.removeView(mSplashScreen);
						mSplashScreen = null;
						PokerLog.i(getClass().getName(), "splash screen removed from view");
					}
				}
			}
		}, 1000);
	}

	/**
	 * Bars hidden earlier can reappear when focus moves, so immersive mode is applied again on
	 * every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		PokerLog.i(getClass().getName(), "[PokerActivity] onWindowFocusChanged: " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		hideNavigationButtons();
	}

	/**
	 * Uses sticky immersive mode from API 19 on. The listener calls this method again whenever the
	 * system changes bar visibility, so bars shown by the system get hidden again. Each call
	 * replaces the previous listener rather than adding one.
	 */
	@SuppressLint("InlinedApi")
	public void hideNavigationButtons() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				View decorView = getWindow().getDecorView();
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						// hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						// hide status bar
						| View.SYSTEM_UI_FLAG_LOW_PROFILE);

				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						hideNavigationButtons();
					}
				});
			}
			catch (Exception x) {
				PokerLog.e(getClass().getName(), x.getMessage());
			}
		}
	}

	/**
	 * new Handler() binds to the looper of the calling thread, so the caller must have one. The
	 * orientation, an ActivityInfo constant, is applied after delay milliseconds.
	 */
	public void changeOrientation(final int orientation, int delay) {

		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setRequestedOrientation(orientation);
			}
		}, delay);
	}

	/**
	 * Handles intents delivered to the running activity. It repeats the push and deep-link checks
	 * that onCreate runs on the launch intent and also passes the intent to Analytics.
	 */
	@Override
    protected void onNewIntent(Intent intent)
	{
		PokerLog.i(getClass().getName(), "onNewIntent()");
        super.onNewIntent(intent);

		Analytics.onNewIntent(this, intent);

		EzPushManager.checkIfAppOpenViaPushNotification(intent);

		DeeplinkHelper.checkUrl(intent);
    }

	@SuppressLint("InlinedApi")
    @Override
	public void onResume()
	{
		PokerLog.i(getClass().getName(), "onResume()");
		super.onResume();
		// The flag marks a return from the app settings screen; it is cleared first so location is
		// requested again only once, with listener id 0.
		if (LocationHelper.m_bAppSettingsOpened)
		{
			LocationHelper.m_bAppSettingsOpened = false;
			LocationHelper.requestLocation(0);
		}

		try
		{
			// Gives the window a black background behind the Qt content.
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}

		UAitshipHelper.onResume();
		Analytics.onResume(this);

		if(m_bQtApllicationStarted)
		{
			ScreenUtils.getInstance().onResume();
		}
		hideNavigationButtons();
		// Keeps the screen on while the activity is in the foreground; onPause undoes this with
		// enableIdleTimer(true).
		enableIdleTimer(false);
	}

	@Override
	public void onPause()
	{
		PokerLog.i(getClass().getName(), "onPause()");
		super.onPause();
		if(m_bQtApllicationStarted)
		{
			ScreenUtils.getInstance().onPause();
		}
		enableIdleTimer(true);
	}

	@Override
	public void onStop()
	{
		PokerLog.i(getClass().getName(), "onStop()");
		super.onStop();
	}

	@Override
	public void onStart() {
		PokerLog.i(getClass().getName(), "onStart()");
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		PokerLog.i(getClass().getName(), "onDestroy()");
		super.onDestroy();
	}

	/**
	 * The default back handling is not called, so back never finishes the activity here; it is
	 * passed to Qt once started and otherwise ignored.
	 */
	@Override
	public void onBackPressed()
	{
		if(m_bQtApllicationStarted)
		{
			PokerLog.i(getClass().getName(), "onBackPressed()");
			ScreenUtils.getInstance().onBackButton();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed here even before Qt has started, so it never reaches the base
        // class key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			if(m_bQtApllicationStarted)
			{
				PokerLog.i(getClass().getName(), "back onKeyDown()");
				ScreenUtils.getInstance().onBackButton();
			}
        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Offers the change to the Qt delegate first, then runs the base handling. An exception from
	 * either step is logged and swallowed, so a configuration change cannot crash the activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			InvokeResult result = QtApplication.invokeDelegate(newConfig);
			if (result.invoked)
			{
				PokerLog.i(getClass().getName(), "QtApplication.invokeDelegate called");
			}
			PokerLog.i(getClass().getName(), "onConfigurationChanged()");
			super_onConfigurationChanged(newConfig);
		}
		catch (Exception x)
		{
			x.printStackTrace();
			PokerLog.i(getClass().getName(), "[Android Exception] onConfigurationChanged()");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Runtime permissions exist only from API 23, so earlier results are ignored. Codes 1, 2
		// and 3 stand for download, coarse location and fine location; any other code does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			switch (requestCode)
			{
				// download permission
				case 1:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						// A grant resumes the pending download; a denial sends an error message to
						// the listener that last asked for a download.
						DownloadTask.downloadFromUrl();
					}
					else
					{
						String sError = "Download error: Permission was not granted";
						DownloadTask.notifyEndDownload(sError, DownloadTask.lastRequstedListenerId);
					}
					return;
				}
				// coarse location permission
				case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION PERMISSION_GRANTED");
						// The grant continues the location request made by the listener that last
						// asked.
						LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
					}
					else
					{
						PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION permission denied");
						// Coarse location denial asks again after 1000 ms, as fine location does, unless
						// the user chose "don't ask again": then the user is sent to the app settings.
						if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									LocationHelper.requestPermission();
								}
							}, 1000);
						}
						else
						{
							LocationHelper.notifyUserToAppoveLocation();
						}
					}
					return;
				}
				// fine location permission
				case 3:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATIONPERMISSION_GRANTED");
						LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
					}
					else
					{
						PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION permission denied");
						// Fine location follows the same retry rule as coarse location.
						boolean shouldExpRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
						if (shouldExpRationale)
						{
							PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION denied");
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									LocationHelper.requestPermission();
								}
							}, 1000);
						}
						else
						{
							PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION denied forever");
							LocationHelper.notifyUserToAppoveLocation();
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Any exception from setting or clearing the flag is printed and ignored.
	 */
	protected void setStatusBarTranslucent(boolean makeTranslucent)
	{
		try
		{
			if (makeTranslucent)
			{
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			else
			{
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Until this is called with true, ScreenUtils gets no resume, pause or back callbacks from
	 * this activity.
	 */
	public void setQtApplicationStarted(boolean bStarted)
	{
		m_bQtApllicationStarted = bStarted;
		PokerLog.i(getClass().getName(), "QtApllicationStarted: " + m_bQtApllicationStarted);
	}

	/**
	 * Every registered listener gets every result, so each one must check requestCode itself; the
	 * HashMap gives no fixed calling order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		PokerLog.i(getClass().getName(), "QtApplication::onActivityResult requestCode: " + requestCode);
		for (Map.Entry<String, IPokerBaseResultListener> pair : m_mapResultListeners.entrySet())
		{
			pair.getValue().onListenerResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The first listener for an id wins, and later adds with the same id are ignored:
	 * addListener(7, a) then addListener(7, b) keeps a under "7". Call removeListener first to
	 * replace one.
	 */
	public void addListener(long nListenerID, IPokerBaseResultListener lstnr)
	{
		if (!m_mapResultListeners.containsKey(Long.toString(nListenerID)))
		{
			m_mapResultListeners.put(Long.toString(nListenerID), lstnr);
		}
	}

	/**
	 * Removing an id that was never added does nothing.
	 */
	public void removeListener(long nListenerID)
	{
		m_mapResultListeners.remove(Long.toString(nListenerID));
	}
}
