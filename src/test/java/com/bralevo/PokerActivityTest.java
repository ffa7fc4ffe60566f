/*
 * Drives PokerActivity under Robolectric and checks, through QtHost, what reaches Qt: push
 * payloads, back presses, pause and resume, download results, locations, activity results and
 * biometric outcomes. QtHost records each native call by name with its arguments. Permission flows
 * are simulated by granting through the application shadow and then calling
 * onRequestPermissionsResult by hand with the codes the activity uses: 1 for storage, 2 for coarse
 * location and 3 for fine location. Delays are stepped with idleFor on the main looper, one
 * millisecond on either side of each deadline. setUp resets QtHost and the LocationHelper and
 * ScreenUtils statics, which would otherwise carry over between tests.
 */
package com.bralevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bralevo.ezpush.EzPushManager;
import com.bralevo.platform.AndroidBiometricAuth;
import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import qtstandin.QtHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PokerActivity: push, back, permissions, location, results, screen, biometric. */
@RunWith(RobolectricTestRunner.class)
public class PokerActivityTest {
    /**
     * Single-element arrays in the shape that onRequestPermissionsResult takes, so a result can be
     * passed in and compared with assertArrayEquals.
     */
    private static final String[] COARSE = {Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Grant results line up index by index with the permission arrays above.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Before
    public void setUp() {
        QtHost.reset();
        // The settings flag would make a resume retry the location request. The listener id is
        // what locations reported after returning from settings carry, and the fine-location test
        // expects it to be 0.
        LocationHelper.m_bAppSettingsOpened = false;
        LocationHelper.lastRequstedListenerId = 0;
        // Starts each test as if the activity were in the foreground.
        ScreenUtils.isForeground = true;
    }

    /**
     * Merges any extras into the package's launch intent; pass null for a plain launch.
     */
    private static ActivityController<PokerActivity> launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(PokerActivity.class, intent).setup();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, so a delay can be
     * checked just before and just at its deadline.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Grants both location permissions and gives an enabled GPS provider a last known location, so
     * a request can be answered at once.
     */
    private static void grantLocationWithFix(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(1000);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Null while the activity has requested no permission.
     */
    private static ShadowActivity.PermissionsRequest lastRequest(Activity a) {
        return shadowOf(a).getLastRequestedPermission();
    }

    @Test
    public void pushOpenAtLaunchAndByNewIntentReachQt() {
        ActivityController<PokerActivity> c = launch(new Intent().putExtra(EzPushManager.PAYLOAD_EXTRA, "{\"id\":1}"));
        c.newIntent(new Intent().putExtra(EzPushManager.PAYLOAD_EXTRA, "{\"id\":2}"));
        // An intent without the payload extra does not reach Qt, so there are two calls, not
        // three.
        c.newIntent(new Intent());

        List<Object[]> pushes = QtHost.calls("nativeOnPushNotification");
        assertEquals(2, pushes.size());
        assertArrayEquals(new Object[] {"{\"id\":1}"}, pushes.get(0));
        assertArrayEquals(new Object[] {"{\"id\":2}"}, pushes.get(1));
    }

    @Test
    public void backReachesQtOnlyOnceQtHasStarted() {
        PokerActivity a = launch(null).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Before setQtApplicationStarted(true), onKeyDown still reports the key as handled, yet
        // nothing reaches Qt.
        a.onBackPressed();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(QtHost.calls("nativeOnBackButton").isEmpty());

        a.setQtApplicationStarted(true);
        a.onBackPressed();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // Once Qt has started, both onBackPressed and onKeyDown forward to Qt, and neither
        // finishes the activity.
        assertEquals(2, QtHost.calls("nativeOnBackButton").size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void storagePermissionGrantedDownloadsAndReportsNoError() throws Exception {
        // Loopback server on port 0, so the system picks a free port and the download never leaves
        // the machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report.txt", ex -> {
            byte[] body = "hand history".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            PokerActivity a = launch(null).get();
            InetSocketAddress at = server.getAddress();
            String url = "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/report.txt";
            DownloadTask.download(url, 7);
            // Without the storage permission, download asks for it with code 1 and reports nothing
            // yet.
            assertEquals(1, lastRequest(a).requestCode);
            assertArrayEquals(STORAGE, lastRequest(a).requestedPermissions);
            assertNull(QtHost.last("nativeOnDownloadEnd"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            a.onRequestPermissionsResult(1, STORAGE, GRANTED);
            // The download runs off the main thread, so the test polls up to 100 × 50 ms, five
            // seconds in all.
            for (int i = 0; i < 100 && QtHost.last("nativeOnDownloadEnd") == null; i++) Thread.sleep(50);
            // An empty error string means success; listener id 7 arrives as a long.
            assertArrayEquals(new Object[] {"", 7L}, QtHost.last("nativeOnDownloadEnd"));
            // The file is saved in the app's external Downloads directory, named after the last
            // segment of the URL path.
            File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.txt");
            assertEquals("hand history", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            DownloadTask.download(url, 8); // with the permission, at once
            // The first result is already recorded, so this waits for a second call rather than
            // for a non-null last call.
            for (int i = 0; i < 100 && QtHost.calls("nativeOnDownloadEnd").size() < 2; i++) Thread.sleep(50);
            assertArrayEquals(new Object[] {"", 8L}, QtHost.last("nativeOnDownloadEnd"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storagePermissionDeniedReportsErrorForListener() {
        PokerActivity a = launch(null).get();
        DownloadTask.download("https://files.example/report.txt", 9);
        a.onRequestPermissionsResult(1, STORAGE, DENIED);

        // A denial reports an error text together with the listener id from the pending download.
        assertArrayEquals(new Object[] {"Download error: Permission was not granted", 9L}, QtHost.last("nativeOnDownloadEnd"));
    }

    @Test
    public void locationDeniedWithRationaleAsksAgainAfterASecond() {
        PokerActivity a = launch(null).get();
        // With a rationale to show, a coarse denial asks again with the same code 2 after exactly
        // 1000 ms: nothing at 999 ms, a request at 1000 ms.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE[0], true);
        a.onRequestPermissionsResult(2, COARSE, DENIED);
        idle(999);
        assertNull(lastRequest(a));
        idle(1);
        assertEquals(2, lastRequest(a).requestCode);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(FINE[0], true);
        // With coarse granted, a fine denial with a rationale likewise asks again with code 3
        // after a second, and shows no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        a.onRequestPermissionsResult(3, FINE, DENIED);
        idle(1000);
        assertEquals(3, lastRequest(a).requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coarseLocationDeniedForeverSendsToSettingsInsteadOfAskingAgain() {
        PokerActivity a = launch(null).get();
        // The rationale defaults to false here, which the activity treats as a permanent denial:
        // no new request, but a dialog pointing to settings.
        a.onRequestPermissionsResult(2, COARSE, DENIED);
        idle(1000);

        assertNull(lastRequest(a));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fineLocationDeniedForeverSendsToSettingsAndResumeRetriesOnce() {
        ActivityController<PokerActivity> c = launch(null);
        PokerActivity a = c.get();
        // A fine denial without a rationale shows the settings dialog at once, without idling.
        a.onRequestPermissionsResult(3, FINE, DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the app-details settings screen for this package and sets
        // LocationHelper.m_bAppSettingsOpened.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", a.getPackageName(), null), settings.getData());
        assertTrue(LocationHelper.m_bAppSettingsOpened);

        grantLocationWithFix(40.4, -3.7);
        // Two pause and resume rounds yield only one location: the first resume clears the flag,
        // so the second does not ask again. The reported listener id is the 0 set in setUp.
        c.pause().resume();
        c.pause().resume();
        List<Object[]> fixes = QtHost.calls("nativeOnLocation");
        assertEquals(1, fixes.size());
        assertArrayEquals(new Object[] {0L, 40.4, -3.7}, fixes.get(0));
        assertFalse(LocationHelper.m_bAppSettingsOpened);
    }

    @Test
    public void locationForListenerReachesQt() {
        launch(null);
        grantLocationWithFix(41.4, 2.2);
        // With both permissions granted and a last known location, the request is answered at
        // once, with listener id 42 as a long.
        LocationHelper.requestLocation(42);

        assertArrayEquals(new Object[] {42L, 41.4, 2.2}, QtHost.last("nativeOnLocation"));
    }

    @Test
    public void locationWithoutPermissionAsksCoarseThenFineThenAnswersListener() {
        PokerActivity a = launch(null).get();
        LocationHelper.requestLocation(42);
        // Without permission, coarse is asked for first, with code 2.
        assertEquals(2, lastRequest(a).requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, lastRequest(a).requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        a.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, GRANTED);
        // Granting coarse leads straight to a fine request with code 3. Until that one is
        // answered, no location reaches Qt.
        assertEquals(3, lastRequest(a).requestCode);
        assertArrayEquals(FINE, lastRequest(a).requestedPermissions);
        assertNull(QtHost.last("nativeOnLocation"));
    }

    @Test
    public void activityResultsReachRegisteredListenersOnly() {
        PokerActivity a = launch(null).get();
        List<String> got = new ArrayList<>();
        a.addListener(1, (req, res, data) -> got.add("one:" + req + ":" + res + ":" + data.getAction()));
        // A second listener under an id already taken does not replace the first and is never
        // called.
        a.addListener(1, (req, res, data) -> got.add("duplicate"));
        a.addListener(2, (req, res, data) -> got.add("removed"));
        a.removeListener(2);

        Intent request = new Intent("pick");
        a.startActivityForResult(request, 5);
        // The listener registered under id 1 receives the result of request code 5, so that id is
        // not matched against the request code.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));

        assertEquals(1, got.size());
        assertEquals("one:5:" + Activity.RESULT_OK + ":picked", got.get(0));
    }

    @Test
    public void splashHidesAfterASecondAndOrientationChangesAfterItsDelay() {
        PokerActivity a = launch(null).get();
        // The splash view is added to the window manager directly, so it is found there rather
        // than in the content view.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        View splash = wm.getViews().get(0);
        a.hideSplashScreen();
        // The orientation change lands at 500 ms; the splash goes at 1000 ms after
        // hideSplashScreen. The checks step 499 + 1 ms, then another 499 + 1 ms.
        a.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 500);
        idle(499);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        idle(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        idle(499);
        assertTrue(wm.getViews().contains(splash));
        idle(1);
        assertFalse(wm.getViews().contains(splash));
    }

    @Test
    public void screenStaysOnWhileResumedAndQtHearsPauseResumeOnceStarted() {
        ActivityController<PokerActivity> c = launch(null);
        PokerActivity a = c.get();
        c.pause();
        // The keep-screen-on flag is cleared on pause and set again on resume; Qt hears nothing
        // before it has started.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(QtHost.calls("nativeOnPause").isEmpty());
        c.resume();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        a.setQtApplicationStarted(true);
        c.pause();
        assertFalse(ScreenUtils.isForeground);
        c.resume();
        assertTrue(ScreenUtils.isForeground);
        // Once Qt has started, pause clears ScreenUtils.isForeground and resume sets it again,
        // with exactly one call each to Qt.
        assertEquals(1, QtHost.calls("nativeOnPause").size());
        assertEquals(1, QtHost.calls("nativeOnResume").size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLocksToSensorLandscape() {
        // The sw600dp qualifier makes the activity lock itself to sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launch(null).get().getRequestedOrientation());
    }

    @Test
    public void phoneKeepsManifestOrientation() {
        // With the default phone qualifiers, the activity leaves the requested orientation
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch(null).get().getRequestedOrientation());
    }

    /** What the prompt keeps in its view model (the callback, the shown prompt): no public getter. */
    private static Object promptModel(PokerActivity a, String field) throws Exception {
        // Reads a private field from the activity's BiometricViewModel, the one the prompt shares.
        // The name must match the library's field, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = BiometricViewModel.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(new ViewModelProvider(a).get(BiometricViewModel.class));
    }

    @Test
    public void biometricSupportPromptAndSavedCredentialsReachQtOnSuccess() throws Exception {
        PokerActivity a = launch(null).get();
        AndroidBiometricAuth auth = new AndroidBiometricAuth(a);
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        // GetDeviceBiometricEnabled follows the fingerprint system feature.
        assertFalse(auth.GetDeviceBiometricEnabled());
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertTrue(auth.GetDeviceBiometricEnabled());

        auth.RequestBiometricAuthentication();
        // Idling lets the posted prompt show, so its PromptInfo is stored in the view model.
        idle(0);
        BiometricPrompt.PromptInfo shown = (BiometricPrompt.PromptInfo) promptModel(a, "mPromptInfo");
        assertEquals(a.getString(login.facebook.com.nativelogin_poker.R.string.biometric_title), shown.getTitle());
        assertEquals(a.getString(login.facebook.com.nativelogin_poker.R.string.biometric_negative_button), shown.getNegativeButtonText());

        BiometricPrompt.AuthenticationCallback callback = (BiometricPrompt.AuthenticationCallback) promptModel(a, "mClientCallback");
        callback.onAuthenticationSucceeded(null); // the callback reads only the stored credentials
        // A success with no credentials stored yet is reported to Qt as a failure.
        assertEquals(1, QtHost.calls("cppOnProcessFailedBiometricAuthentication").size());
        assertTrue(auth.SaveCredentialsToSecureStorage("ana:s3cret"));
        String stored = a.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE).getString("credentials", "");
        // The stored value is Base64 text whose decoded bytes do not hold the password in plain
        // form.
        assertFalse(new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8).contains("s3cret"));
        callback.onAuthenticationSucceeded(null);
        // The next success hands the saved credentials to Qt unchanged.
        assertArrayEquals(new Object[] {"ana:s3cret"}, QtHost.last("cppOnProcessBiometricAuthentication"));
    }

    @Test
    public void biometricThirdFailureOfARequestReportsOnceAndOnlyRealErrorsReport() throws Exception {
        PokerActivity a = launch(null).get();
        AndroidBiometricAuth auth = new AndroidBiometricAuth(a);
        BiometricPrompt.AuthenticationCallback callback = (BiometricPrompt.AuthenticationCallback) promptModel(a, "mClientCallback");
        callback.onAuthenticationFailed();
        callback.onAuthenticationFailed();
        // Counting starts over with this request: the two earlier failures do not add to it.
        auth.RequestBiometricAuthentication();
        idle(0);
        callback.onAuthenticationFailed();
        callback.onAuthenticationFailed();
        assertTrue(QtHost.calls("cppOnProcessFailedBiometricAuthentication").isEmpty());
        callback.onAuthenticationFailed();
        callback.onAuthenticationFailed();
        // Nothing after two failures of this request, and exactly one report by the fourth.
        assertEquals(1, QtHost.calls("cppOnProcessFailedBiometricAuthentication").size());

        callback.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        callback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled");
        // Pressing the negative button or cancelling does not report to Qt; a lockout does.
        assertEquals(1, QtHost.calls("cppOnProcessFailedBiometricAuthentication").size());
        callback.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
        assertEquals(2, QtHost.calls("cppOnProcessFailedBiometricAuthentication").size());
    }

    @Test
    public void xmlConfigAnswersShippedKeyAndFalseForMissingKey() {
        launch(null);
        assertTrue(JavaXMLParser.getInstance().GetXMLValueAsBool("uairship.on"));
        // A key missing from the shipped XML reads as false instead of throwing.
        assertFalse(JavaXMLParser.getInstance().GetXMLValueAsBool("no.such.key"));
    }
}
