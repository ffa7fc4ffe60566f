package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralevo.PokerLog;

/**
 * Gives Qt the device's last known location for a listener. Without the fine location permission
 * the listener id is kept and the permission is asked for (request codes 2 and 3, which
 * PokerActivity handles); a permanent denial sends the user to the app's settings, and
 * PokerActivity retries when the user comes back (m_bAppSettingsOpened).
 */
public class LocationHelper
{
	private static final String TAG = "LocationHelper";
	private static Activity activity_ = null;

	public static boolean m_bAppSettingsOpened = false;
	public static long lastRequstedListenerId = 0;

	public static void setMainActivity(Activity activity)
	{
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
	}

	public static void requestLocation(long listenerId)
	{
		PokerLog.i(TAG, "requestLocation() listener " + listenerId);
		if (ContextCompat.checkSelfPermission(activity_, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			lastRequstedListenerId = listenerId;
			requestPermission();
			return;
		}

		// The newest last known fix of the enabled providers.
		LocationManager locationManager = (LocationManager) activity_.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true))
		{
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}

		if (best != null)
		{
			PokerLog.i(TAG, "requestLocation() " + best.getLatitude() + ", " + best.getLongitude());
			nativeOnLocation(listenerId, best.getLatitude(), best.getLongitude());
		}
		else
		{
			PokerLog.i(TAG, "requestLocation() no last known location");
			nativeOnLocationFailure(listenerId, "Location error: no last known location");
		}
	}

	/**
	 * Asks for coarse location first (request code 2), then for fine location (request code 3).
	 */
	public static void requestPermission()
	{
		if (ContextCompat.checkSelfPermission(activity_, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			PokerLog.i(TAG, "requestPermission() coarse");
			ActivityCompat.requestPermissions(activity_, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
		}
		else
		{
			PokerLog.i(TAG, "requestPermission() fine");
			ActivityCompat.requestPermissions(activity_, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 3);
		}
	}

	public static void notifyUserToAppoveLocation()
	{
		PokerLog.i(TAG, "notifyUserToAppoveLocation()");
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity_)
						.setTitle("Ubicación")
						.setMessage("Para continuar, permite el acceso a tu ubicación en los ajustes de la aplicación.")
						.setCancelable(false)
						.setPositiveButton("Ajustes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bAppSettingsOpened = true;
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										Uri.fromParts("package", activity_.getPackageName(), null));
								activity_.startActivity(intent);
							}
						})
						.show();
			}
		});
	}

	public static native void nativeOnLocation(long listenerId, double latitude, double longitude);
	public static native void nativeOnLocationFailure(long listenerId, String error);
}
