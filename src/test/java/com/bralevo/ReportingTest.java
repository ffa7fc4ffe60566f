/*
 * Checks, under Robolectric, that crash-report logging and keys, cookie handling and Urban Airship
 * push setup come out as PokerActivity and the Qt host drive them. Each test first clears the
 * static recordings in QtHost, Crashlytics, UAirship and PlayServicesUtils, and clears the
 * activity CookieUtils knows. After each test the XML config is parsed again, so a test's edit to
 * its values does not carry over. PokerActivity is started from the app's own launcher intent. The
 * assertions read what those classes recorded: log lines, keys, the options Airship took off with,
 * and the count of Play Services error checks.
 */
package com.bralevo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.bralevo.platform.CrashlyticsHelper;
import com.bralevo.uairship.UAitshipHelper;
import com.bralevo.xmlParser.JavaXMLParser;
import com.crashlytics.android.Crashlytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import qtstandin.QtHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/** Crash reporting, cookies and Urban Airship push as PokerActivity and Qt drive them. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * Static fields outlive a test in the same JVM, so each one is cleared here; nulling
     * CookieUtils.activity_ makes the cookie test begin with no activity known.
     */
    @Before
    public void setUp() {
        QtHost.reset();
        Crashlytics.reset();
        UAirship.reset();
        PlayServicesUtils.reset();
        setStaticField(CookieUtils.class, "activity_", null);
    }

    /**
     * Re-parsing the config undoes the direct write into its value map made by the Airship-off
     * test.
     */
    @After
    public void rereadConfig() {
        JavaXMLParser.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Uses the intent the launcher would send, and setup runs the activity through create, start
     * and resume.
     */
    private static ActivityController<PokerActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(PokerActivity.class, intent).setup();
    }

    /**
     * Registers a package under the Play Store name in the shadow package manager, so code that
     * looks for that package finds it installed.
     */
    private static void installPlayStore(Context context) {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
    }

    @Test
    public void crashlyticsHelperAndPokerLogReachCrashlytics() {
        CrashlyticsHelper.log("hand");
        CrashlyticsHelper.setInt("seats", 9);
        CrashlyticsHelper.setFloat("ratio", 1.5f);
        CrashlyticsHelper.setString("table", "t7");
        PokerLog.d("T", "d");
        PokerLog.i("T", "i");
        PokerLog.w("T", "w");
        PokerLog.e("T", "e");
        PokerLog.v("T", "v");

        // CrashlyticsHelper.log and every PokerLog level each add one line, in call order; the
        // exact match also shows that the set* calls add no line and only store keys.
        assertEquals(Arrays.asList("hand", "d", "i", "w", "e", "v"), Crashlytics.logLines);
        assertEquals(9, Crashlytics.keys.get("seats"));
        assertEquals(1.5f, Crashlytics.keys.get("ratio"));
        assertEquals("t7", Crashlytics.keys.get("table"));
        List<Integer> levels = new ArrayList<>();
        // PokerLog also writes to the Android log, and the levels for tag T must come out in call
        // order d, i, w, e, v.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            levels.add(item.type);
        }
        assertEquals(Arrays.asList(Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.VERBOSE), levels);
    }

    @Test
    public void cookieIsSetAndLoggedOnlyOnceTheActivityIsKnown() {
        // With no activity known yet, setCookie and logCookie have no effect: nothing is stored
        // and nothing is logged.
        CookieUtils.setCookie("brand.example", "sid", "s1");
        CookieUtils.logCookie("brand.example");
        assertNull(CookieManager.getInstance().getCookie("brand.example"));
        assertTrue(Crashlytics.logLines.isEmpty());

        // Launching PokerActivity makes the activity known to CookieUtils, after which the same
        // calls store the cookie and log it.
        launch();
        CookieUtils.setCookie("brand.example", "sid", "s1");
        CookieUtils.logCookie("brand.example");
        // A domain with no cookie still logs a line, the not-found one, rather than nothing.
        CookieUtils.logCookie("other.example");

        assertEquals("sid=s1", CookieManager.getInstance().getCookie("brand.example"));
        assertTrue(Crashlytics.logLines.contains("[CookieUtils]cookie::LogCookie: sid=s1"));
        assertTrue(Crashlytics.logLines.contains(
                "[CookieUtils]cookie::LogCookie: cookie for domain [other.example] not found"));
    }

    @Test
    public void airshipTakesOffWithQtKeysAndResumeChecksPlayStoreWhenInstalled() {
        // Production mode on the Qt side must come through as inProduction in the take-off
        // options.
        QtHost.production = true;
        ActivityController<PokerActivity> controller = launch();
        // Idling the main looper runs anything init posted there before the options are read.
        UAitshipHelper.init();
        shadowOf(Looper.getMainLooper()).idle();

        // Every app key, secret and sender id in the options must equal the value the Qt host
        // supplies.
        AirshipConfigOptions options = UAirship.takenOffOptions;
        assertEquals(QtHost.devAppKey, options.developmentAppKey);
        assertEquals(QtHost.devAppSecret, options.developmentAppSecret);
        assertEquals(QtHost.prodAppKey, options.productionAppKey);
        assertEquals(QtHost.prodAppSecret, options.productionAppSecret);
        assertEquals(QtHost.senderId, options.gcmSender);
        assertTrue(options.inProduction);
        PokerActivity activity = controller.get();
        // The icon is looked up by name, and getIdentifier returns 0 when there is no such
        // drawable, so the test requires a real id that matches both the options and the push
        // notification factory.
        int icon = activity.getResources().getIdentifier("ic_notification", "drawable", activity.getPackageName());
        assertTrue(icon != 0 && icon == options.notificationIcon);
        PushManager push = UAirship.instance.getPushManager();
        assertTrue(push.userNotificationsEnabled);
        assertEquals(icon, push.notificationFactory.smallIconId);
        // No Play Store is installed yet, so the launch did not check Play Services.
        assertEquals(0, PlayServicesUtils.errorChecks);

        // Once the store package is installed, one pause and resume leads to exactly one error
        // check.
        installPlayStore(activity);
        controller.pause().resume();

        assertEquals(1, PlayServicesUtils.errorChecks);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void airshipOffInTheConfigNeitherTakesOffNorChecksPlayStore() {
        // Setting uairship.on to false after launch but before init must stop both the take-off
        // and the Play Services check on resume, even with the store installed.
        ActivityController<PokerActivity> controller = launch();
        ((Map<String, String>) getField(JavaXMLParser.getInstance(), "m_mapValues")).put("uairship.on", "false");
        installPlayStore(controller.get());
        UAitshipHelper.init();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UAirship.takenOffOptions);
        assertEquals(0, PlayServicesUtils.errorChecks);
    }
}
