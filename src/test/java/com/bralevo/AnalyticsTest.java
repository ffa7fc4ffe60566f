/*
 * Checks that the analytics helpers and the AppsFlyer manager pass events, screens, customer ids
 * and profile attributes on to each SDK. Robolectric shadows on the AppsFlyer, Facebook and
 * Firebase entry points record what they get in static fields, so nothing reaches the network. The
 * three spies append one tagged string per call to sent ("af …", "fb …", "fa …"), so one list
 * shows both the order and the content of the calls. Localytics, Answers and Crashlytics are
 * checked through their own static fields. All of this state is static and outlives a test, so
 * setUp clears it first.
 */
package com.bralevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.analitycs.AnswersHelper;
import com.bralevo.analitycs.FacebookHelper;
import com.bralevo.analitycs.FirebaseAnalyticsHelper;
import com.bralevo.analitycs.LocalyticsHelper;
import com.bralevo.appsflyer.AppsflyerManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;

import org.json.JSONObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import qtstandin.QtHost;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * Analytics helpers and AppsFlyer as PokerActivity and Qt drive them. The served
 * SDKs (AppsFlyer, Facebook, Firebase) would send to their servers: test-side spies on their entry
 * points keep what they got instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsTest.AppsFlyerSpy.class, AnalyticsTest.FacebookSpy.class, AnalyticsTest.FirebaseSpy.class})
public class AnalyticsTest {
    // Calls seen by the spies, in order. The field is static because Robolectric creates the
    // shadow instances itself, and they can only reach the test through static state.
    static final List<String> sent = new ArrayList<>();
    // Parameter map from the most recent AppsFlyer trackEvent; null until one has been made, and
    // overwritten by each later call.
    static Map<String, Object> afParams;
    // Listener that the code registered with AppsFlyer, so a test can call it the way the SDK
    // would.
    static AppsFlyerConversionListener conversionListener;
    // Activity passed with the latest Firebase setCurrentScreen call; assertSame in the launch
    // test compares against it.
    static Activity screenActivity;

    // One-entry attribute map reused by several tests; its value is the string "7", so the
    // Facebook bundle prints as {table=7}.
    private final Map<String, String> table = singletonMap("table", "7");

    @Before
    public void setUp() {
        // Clears QtHost and the recording SDK classes, then the spy fields, so that counts and
        // lists start empty in every test.
        QtHost.reset();
        Localytics.reset();
        Answers.reset();
        Crashlytics.reset();
        sent.clear();
        afParams = null;
        conversionListener = null;
        screenActivity = null;
        // Puts FacebookHelper back to its state before init: no logger and not started.
        // facebookGetsCallsOnlyBetweenInitAndStop depends on this. The field names must match
        // FacebookHelper's private statics exactly, or reflection throws.
        setStaticField(FacebookHelper.class, "logger_", null);
        setStaticField(FacebookHelper.class, "starter_", false);
    }

    // Starts PokerActivity with the package's own launch intent; setup() runs create, start and
    // resume, as the system would.
    private static ActivityController<PokerActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(PokerActivity.class, intent).setup();
    }

    // Runs every task queued on the main looper, so anything the helpers post has run before the
    // assertions.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchHandsTheActivityToTheHelpersAndNewIntentsToLocalytics() {
        ActivityController<PokerActivity> controller = launch();
        LocalyticsHelper.init("localytics-key");
        LocalyticsHelper.start();
        FacebookHelper.init("100000000000000");
        FacebookHelper.trackEvent("opened");
        FirebaseAnalyticsHelper.trackScreen("lobby");
        idle();
        Intent intent = new Intent("push");
        // newIntent goes through onNewIntent; the assertSame below expects the activity to hand
        // that same Intent object to Localytics.
        controller.newIntent(intent);

        assertEquals("localytics-key", Localytics.appKey);
        // Three Localytics dimensions start as "unknown" until a customer id or a balance
        // attribute sets them, and the session timeout is set to 1800.
        assertEquals("{0=unknown, 1=unknown, 2=unknown}", Localytics.dimensions.toString());
        assertEquals(1800L, Localytics.options.get("session_timeout"));
        assertTrue(Localytics.resumed);
        // Only the Facebook event and the Firebase screen land in sent; Localytics records through
        // its own fields.
        assertEquals(Arrays.asList("fb opened", "fa screen lobby"), sent);
        assertSame(controller.get(), screenActivity);
        assertSame(intent, Localytics.lastIntent);
    }

    @Test
    public void localyticsAndAnswersGetEventsScreensParametersAndIds() {
        LocalyticsHelper.trackEvent("join");
        LocalyticsHelper.trackScreen("lobby");
        LocalyticsHelper.trackEvent("buy", table);
        LocalyticsHelper.setCustomerId("c1");
        LocalyticsHelper.tagCustomerLoggedIn("c1");
        AnswersHelper.trackEvent("join");
        AnswersHelper.trackScreen("lobby");
        AnswersHelper.trackEvent("buy", table);
        AnswersHelper.setCustomerId("c2");

        assertEquals(Arrays.asList("join", "buy"), Localytics.events);
        // Localytics.eventAttributes keeps one entry per event, lined up by index: null for the
        // one-argument trackEvent, the map for the two-argument one.
        assertEquals(Arrays.asList(null, table), Localytics.eventAttributes);
        assertEquals(Collections.singletonList("lobby"), Localytics.screens);
        assertEquals("c1", Localytics.customerId);
        // setCustomerId also writes the id into dimension 0, on top of customerId.
        assertEquals("c1", Localytics.dimensions.get(0));
        assertEquals("Native", Localytics.loginMethod);
        // tagCustomerLoggedIn records "Native" as the login method and triggers exactly one
        // upload.
        assertEquals(1, Localytics.uploads);
        assertEquals("join", Answers.customEvents.get(0).name);
        assertEquals("buy", Answers.customEvents.get(1).name);
        assertEquals(table, Answers.customEvents.get(1).attributes);
        assertEquals("lobby", Answers.contentViews.get(0).contentName);
        // AnswersHelper.setCustomerId ends up as the Crashlytics user name, not in Answers.
        assertEquals("c2", Crashlytics.userName);
    }

    @Test
    public void localyticsDimensionsFollowTheTwoBalanceKeysAndResetOnLogout() {
        LocalyticsHelper.setCustomerId("c1");
        LocalyticsHelper.setProfileAttribute("Is positive balance on first login", "yes");
        LocalyticsHelper.setProfileAttribute("Is positive balance on last session", "no");
        LocalyticsHelper.setProfileAttribute("Country", "MT");

        // Dimensions 1 and 2 follow only the two balance keys. Any other attribute, such as
        // Country, goes to profileAttributes alone, which holds all three.
        assertEquals("{0=c1, 1=yes, 2=no}", Localytics.dimensions.toString());
        assertEquals(3, Localytics.profileAttributes.size());
        assertEquals("MT", Localytics.profileAttributes.get("Country"));

        LocalyticsHelper.tagLoggedOut();

        // Logging out sets all three dimensions back to "unknown", the customer id in dimension 0
        // included, and uploads once.
        assertEquals("{0=unknown, 1=unknown, 2=unknown}", Localytics.dimensions.toString());
        assertEquals(1, Localytics.uploads);
    }

    @Test
    public void facebookGetsCallsOnlyBetweenInitAndStop() {
        launch();
        FacebookHelper.trackEvent("early");
        FacebookHelper.setCustomerId("early");
        idle();
        // Calls made before init are dropped, not queued: even after idling, nothing has been
        // sent.
        assertTrue(sent.isEmpty());

        FacebookHelper.init("100000000000000");
        FacebookHelper.trackEvent("join");
        FacebookHelper.trackScreen("lobby");
        FacebookHelper.trackEvent("buy", table);
        FacebookHelper.setCustomerId("c1");
        FacebookHelper.setProfileAttribute("tier", "gold");
        FacebookHelper.trackLoggedOut();
        FacebookHelper.stop();
        FacebookHelper.trackEvent("late");
        FacebookHelper.trackScreen("late");
        FacebookHelper.setCustomerId("late");
        idle();

        // A parameterised event goes through logEvent(name, value, bundle) with 0.0 as the value.
        // trackScreen is logged as a plain event named after the screen. trackLoggedOut clears the
        // user id, and nothing made after stop arrives.
        assertEquals(Arrays.asList("fb join", "fb lobby", "fb buy 0.0 {table=7}", "fb user c1",
                "fb profile {tier=gold}", "fb user cleared"), sent);
    }

    @Test
    public void firebaseGetsEventsAndParametersAsSelectContent() {
        launch();
        // Firebase starts (and so does its analytics) only with the app id that it reads from the resources.
        assertNotNull(FirebaseApp.getInstance().getOptions().getApplicationId());
        FirebaseAnalyticsHelper.trackEvent("join");
        FirebaseAnalyticsHelper.trackEvent("buy", table);
        FirebaseAnalyticsHelper.setCustomerId("c3");

        // A one-argument event becomes select_content with content_type "string" and both item_id
        // and item_name set to the event name. With parameters, the bundle holds only the given
        // map, and the event name does not appear in it.
        assertEquals(Arrays.asList("fa select_content {content_type=string, item_id=join, item_name=join}",
                "fa select_content {table=7}"), sent);
        // FirebaseAnalyticsHelper.setCustomerId also ends up as the Crashlytics user name.
        assertEquals("c3", Crashlytics.userName);
    }

    @Test
    public void appsFlyerEventsCarryJsonParametersOrNoneForBadJson() {
        launch();
        AppsflyerManager.trackEvent("af_login", "{\"table\":7}");
        // The JSON number is parsed to an Integer, so the map equals {table=7} with the number 7,
        // not the string "7".
        assertEquals(singletonMap("table", 7), afParams);

        AppsflyerManager.trackEvent("af_purchase", "{not json");

        // Unparseable JSON still sends the event, but with an empty map rather than null.
        assertEquals(Collections.emptyMap(), afParams);
        assertEquals(Arrays.asList("af af_login", "af af_purchase"), sent);
    }

    @Test
    public void conversionDataReachesQtAsJsonAndFailureAsText() throws Exception {
        launch();
        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "promo");
        // The test invokes the registered listener itself, since the spied SDK never calls it.
        conversionListener.onInstallConversionDataLoaded(data);
        conversionListener.onInstallConversionFailure("timeout");

        String json = (String) QtHost.last("onConversionDataReceived")[0];
        // The payload comes from a HashMap, so key order in the JSON is not fixed; hence the
        // length and contains checks instead of a string comparison.
        assertEquals(2, new JSONObject(json).length());
        assertTrue(json.contains("\"af_status\":\"Non-organic\"") && json.contains("\"media_source\":\"promo\""));
        assertArrayEquals(new Object[] {"timeout"}, QtHost.last("onConversionDataRequestFailure"));
    }

    // Renders a bundle as a key-sorted map, so the strings in sent do not depend on Bundle's
    // iteration order, e.g. {content_type=string, item_id=join, item_name=join}.
    static String text(Bundle bundle) {
        Map<String, Object> map = new TreeMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map.toString();
    }

    /** Test-side spy: keeps the listener and the events instead of sending them. */
    @Implements(value = AppsFlyerLib.class, isInAndroidSdk = false)
    public static class AppsFlyerSpy {
        /**
         * Keeps only the listener; conversion results reach Qt only when a test calls it.
         */
        @Implementation
        protected void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
            conversionListener = listener;
        }

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> params) {
            // Records the name in sent and replaces afParams with this call's map.
            sent.add("af " + name);
            afParams = params;
        }
    }

    /** Test-side spy on the logger and user calls. */
    @Implements(value = AppEventsLogger.class, isInAndroidSdk = false)
    public static class FacebookSpy {
        @Implementation
        protected void logEvent(String name) {
            sent.add("fb " + name);
        }

        /**
         * The value is printed by Java's double-to-string conversion, so 0.0 shows as "0.0".
         */
        @Implementation
        protected void logEvent(String name, double value, Bundle params) {
            sent.add("fb " + name + " " + value + " " + text(params));
        }

        /**
         * These user calls are static on AppEventsLogger, so the shadow methods are static too.
         */
        @Implementation
        protected static void setUserID(String id) {
            sent.add("fb user " + id);
        }

        @Implementation
        protected static void clearUserID() {
            sent.add("fb user cleared");
        }

        @Implementation
        protected static void updateUserProperties(Bundle params, GraphRequest.Callback callback) {
            // The callback is ignored; only the bundle's contents are recorded.
            sent.add("fb profile " + text(params));
        }
    }

    /** Test-side spy on what the analytics instance is given. */
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class FirebaseSpy {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            sent.add("fa " + name + " " + text(params));
        }

        @Implementation
        protected void setCurrentScreen(Activity activity, String name, String className) {
            // Kept so a test can check which activity the screen was reported for.
            screenActivity = activity;
            sent.add("fa screen " + name);
        }
    }
}
