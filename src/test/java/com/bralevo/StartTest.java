/*
 * Checks the start of PokerActivity from the launcher entry and how deeplinks are passed to Qt,
 * using Robolectric. The start test finds the splash among the window manager's views and reads
 * device keys in Crashlytics, the window flags and the AppsFlyer dev key. A nested Resources
 * shadow makes the appsflyer.on bool read false for one test. The deeplink test follows one link
 * through the manifest at launch and another through newIntent, then reads the URLs Qt received.
 */
package com.bralevo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import com.appsflyer.AppsFlyerProperties;
import com.crashlytics.android.Crashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

import qtstandin.QtHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The start from the launcher entry, and deeplinks at launch and by new intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * QtHost and Crashlytics keep static recordings, and the AppsFlyer key is cleared, so any key
     * found after launch was set by this launch.
     */
    @Before
    public void setUp() {
        QtHost.reset();
        Crashlytics.reset();
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.AF_KEY, (String) null);
    }

    /**
     * Starts from the launcher intent and runs setup through to resumed.
     */
    static ActivityController<PokerActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(PokerActivity.class, intent).setup();
    }

    @Test
    public void startReachesResumedWithSplashKeysAndAppsFlyer() {
        PokerActivity activity = launch().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The first view added to the window manager is taken as the splash; it must be a separate
        // view from the activity's decor and must not take touches.
        View splash = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
        assertNotSame(activity.getWindow().getDecorView(), splash);
        assertNotEquals(0, ((WindowManager.LayoutParams) splash.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Device model, SDK and first ABI are stored as Crashlytics keys named after the Build
        // fields they come from.
        assertEquals(Build.MODEL, Crashlytics.keys.get("Build.MODEL"));
        assertEquals(Build.VERSION.SDK, Crashlytics.keys.get("Build.VERSION.SDK"));
        assertEquals(Build.SUPPORTED_ABIS[0], Crashlytics.keys.get("Build.SUPPORTED_ABIS[0]"));
        // The activity window must keep the screen on.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("appsflyer-dev-key", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }

    @Test
    @Config(shadows = AppsFlyerOff.class)
    public void appsFlyerStaysOffWhenItsBoolIsFalse() {
        // With AppsFlyerOff applied, appsflyer.on reads false and the launch sets no AppsFlyer
        // key.
        launch();

        assertNull(AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
    }

    @Test
    public void tappedLinkOpensPokerActivityAndLinksReachQt() {
        // A browsable VIEW intent with the lanvetor scheme must resolve to PokerActivity from the
        // manifest before it is used to launch.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanvetor://table/42")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(PokerActivity.class.getName(), target.activityInfo.name);
        ActivityController<PokerActivity> controller = Robolectric.buildActivity(PokerActivity.class, link).setup();
        // The second link arrives by newIntent; the intent with no data that follows must add no
        // call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lanvetor://promo/7")));
        controller.newIntent(new Intent());

        // Exactly two nativeHandleUrl calls, in arrival order, each with the full link string as
        // its only argument.
        List<Object[]> urls = QtHost.calls("nativeHandleUrl");
        assertEquals(2, urls.size());
        assertArrayEquals(new Object[] {"lanvetor://table/42"}, urls.get(0));
        assertArrayEquals(new Object[] {"lanvetor://promo/7"}, urls.get(1));
    }

    /** The bool resource `appsflyer.on` answered as false, as a build with AppsFlyer off has it. */
    @Implements(Resources.class)
    public static class AppsFlyerOff extends ShadowResources {
        /**
         * The real Resources behind this shadow, used for entry names and real values.
         */
        @RealObject Resources realResources;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only the entry named appsflyer.on is overridden; every other bool id goes to the
            // framework through the reflector, whose @Direct call skips this shadow and so does
            // not recurse into it.
            if ("appsflyer.on".equals(realResources.getResourceEntryName(id))) {
                return false;
            }
            return reflector(ResourcesReflector.class, realResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
