package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralevo.PokerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the file Qt asked for into the app's storage. Qt calls download, which keeps the URL
 * and listener in lastRequstedUrl and lastRequstedListenerId and, without the storage permission,
 * asks for it; PokerActivity's permission result (request code 1) then calls downloadFromUrl or
 * reports the denial.
 */
public class DownloadTask
{
	private static final String TAG = "DownloadTask";
	private static Activity activity_ = null;

	public static String lastRequstedUrl = "";
	public static long lastRequstedListenerId = 0;

	public static void setMainActivity(Activity activity)
	{
		PokerLog.i(TAG, "setActivity()");
		activity_ = activity;
	}

	public static void download(String url, long listenerId)
	{
		PokerLog.i(TAG, "download() " + url + " listener " + listenerId);
		lastRequstedUrl = url;
		lastRequstedListenerId = listenerId;
		if (ContextCompat.checkSelfPermission(activity_, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(activity_, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		else
			downloadFromUrl();
	}

	/**
	 * Downloads on a worker thread, then reports the end to Qt: an empty error on success.
	 */
	public static void downloadFromUrl()
	{
		final String sUrl = lastRequstedUrl;
		final long listenerId = lastRequstedListenerId;
		PokerLog.i(TAG, "downloadFromUrl() " + sUrl);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String sError = "";
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(sUrl).openConnection();
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						sError = "Download error: HTTP " + code;
					} else {
						File dir = activity_.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
						File file = new File(dir, URLUtil.guessFileName(sUrl, null, null));
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
						out.close();
						in.close();
						PokerLog.i(TAG, "downloadFromUrl() saved " + file.getAbsolutePath());
					}
				} catch (Exception e) {
					sError = "Download error: " + e.toString();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				notifyEndDownload(sError, listenerId);
			}
		}).start();
	}

	public static void notifyEndDownload(String sError, long listenerId)
	{
		PokerLog.i(TAG, "notifyEndDownload() listener " + listenerId + " error: " + sError);
		nativeOnDownloadEnd(sError, listenerId);
	}

	public static native void nativeOnDownloadEnd(String error, long listenerId);
}
