/*
 * Checks the GCI SDK inside the app: the handshake and core-event registration the page triggers,
 * how AppsFlyer conversion data becomes affiliate data, which page messages reach Appsee and
 * AppsFlyer, and the listener for session and close messages. page() launches PokerActivity,
 * starts the SDK, creates a Coral web view and returns its MessageDelegate, so a test posts
 * messages as the page would and reads the JavaScript the SDK loads through ShadowLoadsWebView.
 * ShadowAppsFlyer replaces the AppsFlyer library, recording the start key, customer ids and
 * events, and keeps the conversion listener so tests can hand it data.
 */
package com.daldelia.gci_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appsee.Appsee;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.PokerActivity;
import com.bralevo.qtshare.CoralWebViewControllerQML;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qtstandin.QtHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The GCI SDK's page messages, attribution rules and handshake. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GciSdkTest.ShadowAppsFlyer.class, GciSdkTest.ShadowLoadsWebView.class})
public class GciSdkTest {
    private WebView webView;

    @Before
    public void setUp() {
        QtHost.reset();
        Appsee.reset();
        ShadowAppsFlyer.reset();
        // The SDK is kept in mInstance; nulling it lets each test start it anew.
        ReflectionHelpers.setStaticField(GCISDK.class, "mInstance", null);
    }

    // Starts with fixed values: the Appsee and AppsFlyer keys, the advertiser, default creferer
    // and profile id, the pair used when non-organic data has no usable values, the pair used on
    // error, and the user id prefix.
    private static void start() {
        GCISDK.getInstance().startSDK(RuntimeEnvironment.getApplication(), new InitParams("ak", "fk",
                "adv", "cref", "pid", "mcref", "mpid", "sucref", "supid", "pfx-"));
    }

    /** The page of a Coral web view that Qt created, as the SDK joined it. */
    private MessageDelegateInterface page() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
        start(); // as Qt does after the start, so GCISDK's conversion listener is the last one
        new CoralWebViewControllerQML().create(activity, 5);
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The Coral view is the last child of the Qt layout.
        webView = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        return (MessageDelegateInterface) shadowOf(webView).getJavascriptInterface("MessageDelegate");
    }

    private List<String> loads() {
        return ((ShadowLoadsWebView) Shadow.extract(webView)).loads;
    }

    @Test
    public void readyRegistersCoreEventsThenDeliversAffiliateDataOnceAttributionArrives() throws Exception {
        // mobileApi:ready is echoed through nativeHandshake, then six core events are registered,
        // in this order, each with its own javascript: load.
        page().postMessage("{\"eventName\":\"mobileApi:ready\"}");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        expected.add("javascript:window.mobileApiInstance.nativeHandshake({\"eventName\":\"mobileApi:ready\"})");
        for (String event : Arrays.asList("user:login", "registration:success", "deposit:success:data",
                "page:rendered", "coral-pages:popup:close", "coral-pages:close")) {
            expected.add("javascript:window.mobileApiInstance.eventManager.registerForCoreEvent('" + event + "')");
        }
        assertEquals(expected, loads());

        // Organic data must give the default creferer and profile id.
        ShadowAppsFlyer.deliver("af_status", "Organic");
        String data = "javascript:window.mobileApiInstance.setAffiliateData({advertiser:\"adv\",creferer:\"cref\",profileid:\"pid\"})";
        // Polls up to 50 rounds: each waits 20 ms, then moves the main looper clock on by a second
        // so delayed posts run, stopping once the load appears.
        for (int i = 0; i < 50 && !loads().contains(data); i++) {
            Thread.sleep(20); // the retry is posted from its own thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(loads().contains(data));
    }

    @Test
    public void handshakeEchoesOnlyValidJson() {
        MessageDelegateInterface page = page();
        page.postMessage("not json");
        page.postMessage("{\"eventName\":\"other\",\"v\":\"5%\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("javascript:window.mobileApiInstance.nativeHandshake({\"eventName\":\"other\",\"v\":\"5\\u0025\"})"), loads());
    }

    @Test
    public void attributionRulesGiveTheAffiliateData() {
        start();
        // Facebook installs split adset at @@@: P9@@@fbref gives profile id P9 and creferer fbref.
        assertEquals("{advertiser:\"adv\",creferer:\"fbref\",profileid:\"P9\"}",
                affiliate("af_status", "Non-organic", "is_fb", "true", "adset", "P9@@@fbref"));
        // An adset without @@@, or no adset at all, falls back to the default cref and pid.
        assertEquals("{advertiser:\"adv\",creferer:\"cref\",profileid:\"pid\"}",
                affiliate("af_status", "Non-organic", "is_fb", "true", "adset", "plain"));
        assertEquals("{advertiser:\"adv\",creferer:\"cref\",profileid:\"pid\"}", affiliate("af_status", "Non-organic", "is_fb", "true"));
        // Otherwise the campaign is split the same way: P7@@@camp gives P7 and camp.
        assertEquals("{advertiser:\"adv\",creferer:\"camp\",profileid:\"P7\"}",
                affiliate("af_status", "Non-organic", "campaign", "P7@@@camp"));
        // A campaign without @@@ falls to the af_sub fields: profile id from af_sub1 S1, creferer
        // refc_x built from af_sub2 ref and af_sub3 x.
        assertEquals("{advertiser:\"adv\",creferer:\"refc_x\",profileid:\"S1\"}",
                affiliate("af_status", "Non-organic", "campaign", "plain", "af_sub1", "S1", "af_sub2", "ref", "af_sub3", "x"));
        // The text null in af_sub1 and an empty af_sub2 count as missing, giving the non-organic
        // pair mcref and mpid.
        assertEquals("{advertiser:\"adv\",creferer:\"mcref\",profileid:\"mpid\"}",
                affiliate("af_status", "Non-organic", "campaign", "plain", "af_sub1", "null", "af_sub2", ""));
        // Without af_sub3 the creferer is af_sub2 alone: ref with profile id S2.
        assertEquals("{advertiser:\"adv\",creferer:\"ref\",profileid:\"S2\"}",
                affiliate("af_status", "Non-organic", "af_sub1", "S2", "af_sub2", "ref"));
        // An Error status gives the error pair; Organic gives the defaults.
        assertEquals("{advertiser:\"adv\",creferer:\"sucref\",profileid:\"supid\"}", affiliate("af_status", "Error"));
        assertEquals("{advertiser:\"adv\",creferer:\"cref\",profileid:\"pid\"}", affiliate("af_status", "Organic"));
    }

    // Hands the data to the listener start() registered and reads the JSON at once, so each case
    // is checked right after its own delivery.
    private static String affiliate(String... keyValues) {
        ShadowAppsFlyer.deliver(keyValues);
        return GCISDK.getInstance().getAffiliateJSON();
    }

    @Test
    public void pageMessagesReachTracking() {
        MessageDelegateInterface page = page();
        // Of the three deposits, Appsee logs two and AppsFlyer one purchase, and the first
        // deposit's text amount "$1,250.50" arrives as the number 1250.5 in both; the login's
        // userName goes into the af_login values.
        page.postMessage("{\"eventName\":\"page:rendered\",\"data\":{\"title\":\"Lobby\"}}");
        page.postMessage("{\"eventName\":\"user:login\",\"data\":{\"userName\":\"bob\",\"playerCode\":\"P1\"}}");
        page.postMessage("{\"eventName\":\"registration:success\",\"data\":{\"userName\":\"ann\",\"playerCode\":\"P2\"}}");
        String deposit = "{\"eventName\":\"deposit:success:data\",\"data\":{\"amount\":\"%s\",\"playerCode\":\"P2\","
                + "\"depositCount\":\"%s\",\"currency\":\"EUR\",\"timestamp\":\"t\"}}";
        page.postMessage(String.format(deposit, "$1,250.50", "1"));
        page.postMessage(String.format(deposit, "20", "2"));
        page.postMessage(String.format(deposit, "0.00", "3"));

        assertEquals(Arrays.asList("Lobby"), Appsee.screens);
        assertEquals(Arrays.asList("login", "registration", "deposit", "deposit"), Appsee.events);
        assertEquals("pfx-P1", Appsee.userId);
        assertEquals(1250.5, Appsee.eventProperties.get(2).get("amount"));
        assertEquals(Arrays.asList("af_login", "af_complete_registration", "af_purchase"), ShadowAppsFlyer.eventNames());
        assertEquals(Arrays.asList("P1", "P2", "P2"), ShadowAppsFlyer.customerIds);
        Map<String, Object> purchase = ShadowAppsFlyer.events.get(2).getValue();
        assertEquals(1250.5, purchase.get("af_revenue"));
        assertEquals("EUR", purchase.get("af_currency"));
        assertEquals("bob", ShadowAppsFlyer.events.get(0).getValue().get("userName"));
    }

    @Test
    public void sessionTokenAndCloseMessagesReachTheListenerThatTheCallerSets() {
        // A plain Activity and a bare SdkWebView are enough here: the caller sets the listener on
        // the view's message delegate, and the token, popup-close and pages-close messages reach
        // it in posting order, the token as userName:token.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkWebView sdkWebView = new SdkWebView(activity.getApplication(), activity);
        List<String> listener = new ArrayList<>();
        sdkWebView.messageDelegate.setEventsListener(new SdkEventsListener() {
            public void onEventPopUpClose() { listener.add("popup"); }
            public void onEventPagesClose() { listener.add("pages"); }
            public void onEventUserSessionToken(String userName, String token) { listener.add(userName + ":" + token); }
        });
        MessageDelegateInterface page = (MessageDelegateInterface) shadowOf(sdkWebView.mWebView).getJavascriptInterface("MessageDelegate");
        page.postMessage("{\"eventName\":\"user:sessionToken\",\"data\":{\"userName\":\"bob\",\"sessionToken\":\"s1\"}}");
        page.postMessage("{\"eventName\":\"coral-pages:popup:close\"}");
        page.postMessage("{\"eventName\":\"coral-pages:close\"}");

        assertEquals(Arrays.asList("bob:s1", "popup", "pages"), listener);
    }

    /**
     * Spy for the served AppsFlyer SDK (which would otherwise talk to its servers): keeps the
     * start key, customer ids, events and the last conversion listener.
     */
    @Implements(value = AppsFlyerLib.class, isInAndroidSdk = false)
    public static class ShadowAppsFlyer {
        public static String startKey;
        public static AppsFlyerConversionListener conversionListener;
        public static final List<String> customerIds = new ArrayList<>();
        /**
         * Each event kept as its name and values, in tracking order.
         */
        public static final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();

        /**
         * Called from each test's setUp, since these static fields outlive a test.
         */
        public static void reset() {
            startKey = null;
            conversionListener = null;
            customerIds.clear();
            events.clear();
        }

        public static List<String> eventNames() {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> event : events) {
                names.add(event.getKey());
            }
            return names;
        }

        /** Hands conversion data, as key/value pairs, to the listener as AppsFlyer does. */
        public static void deliver(String... keyValues) {
            // Pairs are read two at a time, so the argument count must be even, and a listener
            // must have been registered since the last reset.
            Map<String, String> data = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) {
                data.put(keyValues[i], keyValues[i + 1]);
            }
            conversionListener.onInstallConversionDataLoaded(data);
        }

        /**
         * Starting only records the key.
         */
        @Implementation
        protected void startTracking(Application application, String key) { startKey = key; }

        /**
         * Keeps only the latest listener, so the last one registered receives the data, which is
         * why page() starts the SDK after launch.
         */
        @Implementation
        protected void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
            conversionListener = listener;
        }

        @Implementation
        protected void setCustomerUserId(String id) { customerIds.add(id); }

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> values) {
            events.add(new java.util.AbstractMap.SimpleEntry<>(name, values));
        }
    }

    /**
     * Robolectric's WebView shadow, also keeping every loadUrl and postUrl (it keeps only the last
     * load), and setting the view's frame as the real engine does (Robolectric's engine drops it).
     */
    @Implements(WebView.class)
    public static class ShadowLoadsWebView extends ShadowWebView {
        /**
         * Every URL given to loadUrl, and each postUrl as POST, URL and body, in call order.
         */
        public final List<String> loads = new ArrayList<>();
        @RealObject private WebView webView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct reaches View's own setFrame, skipping this shadow, so the call does not loop
            // back here.
            return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface ViewFrame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        @Implementation
        protected void loadUrl(String url) {
            // Records the URL, then lets the base shadow keep it as the last loaded URL.
            loads.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The base shadow is not called here; the body is turned into text with the platform
            // default charset.
            loads.add("POST " + url + " " + new String(postData));
        }
    }
}
