/*
 * Stand-in for the device's part in starting the app: Robolectric creates this application
 * ("Test" + the manifest's application class) in place of PokerApplication. Like Android at
 * install and start, it grants the normal permissions that the manifest requests and creates each
 * content provider that the merged manifest declares before the application's onCreate runs,
 * which Robolectric does not do by itself, and gives the app the device's keystore (DeviceKeyStore).
 */
package com.bralevo;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Shadows;

import java.security.Security;

import java.util.Arrays;
import java.util.List;

import device.DeviceKeyStore;

public class TestPokerApplication extends PokerApplication
{
    /** The requested permissions that the user grants at run time, not the installer. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    @Override
    public void onCreate()
    {
        // This sandbox's own provider: one left by another sandbox knows other android classes.
        Security.removeProvider(DeviceKeyStore.NAME);
        Security.addProvider(new DeviceKeyStore());
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo pkg = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            for (String permission : pkg.requestedPermissions)
            {
                if (!RUNTIME_PERMISSIONS.contains(permission))
                {
                    Shadows.shadowOf(this).grantPermissions(permission);
                }
            }
            for (ProviderInfo info : pkg.providers == null ? new ProviderInfo[0] : pkg.providers)
            {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                provider.attachInfo(this, info);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("the app could not be installed", e);
        }
        super.onCreate();
    }
}
