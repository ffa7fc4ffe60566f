/*
 * Loads native libraries before the Qt application base starts up and enables multidex. Each load
 * failure is logged and skipped so the rest still load, in the order ssl, crypto, crystax,
 * gnustl_shared.
 */
package com.bralevo;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import org.qtproject.qt5.android.bindings.QtApplication;

public class PokerApplication extends QtApplication
{
    private void loadLibStandart(String strLibrary)
    {
        try
        {
            Log.i("loadLibStandart", "try load lib: "+strLibrary);
            System.loadLibrary(strLibrary);
        }
        catch (Throwable e)
        {
            // Throwable is caught because a failed library load raises UnsatisfiedLinkError, which
            // is an Error, not an Exception.
            Log.e("loadLibStandart", "initializing failed: "+e.getMessage());
        }
    }

    @Override
    public void onCreate()
    {
		String arch = System.getProperty("os.arch");
		Log.i("PokerApplication", "ARCH: " + arch);
        loadLibStandart("ssl");
        loadLibStandart("crypto");
        loadLibStandart("crystax");
        loadLibStandart("gnustl_shared");

        super.onCreate();
    }

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so classes in secondary dex files are available
		// by then.
		MultiDex.install(this);
	}
}
