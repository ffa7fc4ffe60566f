/*
 * Drives WebViewControllerQML as Qt does on a launched PokerActivity and checks the web view, GET,
 * POST and HTML loads, the native URL filter, the JavaScript bridge and interfaces, popups, SSL
 * errors and background behaviour. setUp creates controller id 7, which appends its WebView to the
 * Qt layout, and QtHost records each native callback. Tests steer Qt's answers through
 * QtHost.blockedUrls and QtHost.verifySslCertificate. ShadowLoadsWebView keeps every loadUrl and
 * postUrl and lets the view take a real frame, and ShadowAppsFlyer records tracking. loadedHtml is
 * also used by the Coral test to read back what loadData loaded.
 */
package com.bralevo.qtshare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.bralevo.PokerActivity;
import com.bralevo.appsflyer.AppsflyerCorelJavascriptInterface;
import com.bralevo.appsflyer.AppsflyerJavascriptInterface;
import com.bralevo.platform.ScreenUtils;
import com.daldelia.gci_sdk.GciSdkTest.ShadowAppsFlyer;
import com.daldelia.gci_sdk.GciSdkTest.ShadowLoadsWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import qtstandin.QtHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebViewControllerQML and its JS interfaces as Qt drives them on PokerActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppsFlyer.class, ShadowLoadsWebView.class})
public class WebViewControllerQMLTest {
    private static final String URL = "https://lobby.example/home";
    // Holds a percent sign and a hash, which must survive the trip through loadData unchanged.
    static final String HTML = "<p style=\"width:50%\">#1</p>";
    private PokerActivity activity;
    private ViewGroup layout;
    private WebViewControllerQML controller;
    private WebView view;

    @Before
    public void setUp() {
        QtHost.reset();
        ShadowAppsFlyer.reset();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
        ScreenUtils.isForeground = true;
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        controller = new WebViewControllerQML();
        controller.create(activity, 7);
        view = (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** The HTML of the last loadData, as the engine reads its data: URL. */
    static String loadedHtml(WebView view) {
        // The controller must pass base64 encoding; decoding with the default flags as UTF-8 must
        // give back the markup.
        ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
        assertEquals("base64", load.encoding);
        return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void createdViewIsPlacedCapturedShownAndDestroyed() {
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertFalse(controller.isVisible());

        // Idling runs anything setGeometry posted to the main looper before geometry and layout
        // params are read; y is the top of 20 given here.
        controller.setGeometry(10, 20, 300, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {10, 20, 300, 200}, controller.getGeometry());
        assertEquals(20, ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).y);

        Bitmap shot = controller.getDrawingCache(); // the capture of a hidden view
        // The capture has the set size, 300 by 200, and taking it leaves the view invisible.
        assertEquals(300, shot.getWidth());
        assertEquals(200, shot.getHeight());
        assertEquals(View.INVISIBLE, view.getVisibility());

        // Showing the view after a capture taken while hidden must reload the page exactly once.
        controller.setVisibility(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(controller.isVisible());
        assertEquals(1, shadowOf(view).getReloadInvocations()); // once, after the hidden capture

        // false gives an opaque white background and true a transparent one.
        controller.enableTransparentMode(false);
        assertEquals(Color.WHITE, shadowOf(view).getBackgroundColor());
        controller.enableTransparentMode(true);
        assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());

        controller.destroy();
        // indexOfChild returns -1, so the view has left the layout.
        assertEquals(-1, layout.indexOfChild(view));
        assertEquals(1, controller.getDrawingCache().getWidth()); // the placeholder, not a crash
    }

    @Test
    public void loadsGetPostAndHtmlAndClearsCookies() {
        // Empty data loads by GET; non-empty data is posted as the body, which the shadow records
        // as POST, URL and body.
        controller.loadUrl(URL, "");
        controller.loadUrl("https://lobby.example/pay", "amount=5");
        controller.loadData(HTML);

        assertEquals(Arrays.asList(URL, "POST https://lobby.example/pay amount=5"),
                ((ShadowLoadsWebView) Shadow.extract(view)).loads);
        assertEquals(HTML, loadedHtml(view));
        // Before loading, Qt is asked shouldStartLoadNative with id 7 and the URL.
        assertArrayEquals(new Object[] {7L, URL}, QtHost.calls("shouldStartLoadNative").get(0));

        // clearCookies must remove cookies set through the shared CookieManager.
        CookieManager.getInstance().setCookie(URL, "sid=1");
        controller.clearCookies();
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void nativeFilterReportsAllowedLoadsBlocksOthersAndOpensMailAndDial() {
        // An allowed page's start and finish each reach Qt, and the client does not override an
        // allowed URL.
        client().onPageStarted(view, URL, null);
        client().onPageFinished(view, URL);
        assertFalse(client().shouldOverrideUrlLoading(view, URL));
        assertArrayEquals(new Object[] {7L, URL}, QtHost.last("onStartLoadNative"));
        assertArrayEquals(new Object[] {7L, URL}, QtHost.last("onFinishLoadNative"));

        // Blocking one URL in Qt makes loadUrl skip it, so no URL is loaded at all.
        String bad = "https://bad.example/";
        QtHost.blockedUrls.add(bad);
        controller.loadUrl(bad, "");
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(view, bad));
        client().onPageStarted(view, bad, null);
        // Of loadUrl, the override check and the page start for the blocked URL, two report
        // onBlockLoadNative and none reports a start, so onStartLoadNative stays at the one call
        // from the allowed page.
        assertEquals(2, QtHost.calls("onBlockLoadNative").size());
        assertEquals(1, QtHost.calls("onStartLoadNative").size());

        // mailto: is overridden and opened as ACTION_SENDTO, tel: as ACTION_DIAL; comparing
        // toUri(0) strings compares action and data.
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:help@lanvetor.example"));
        assertEquals(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@lanvetor.example")).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:123"));
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    @Test
    public void scriptResultsAndMessagesReachQtThroughTheBridge() throws Exception {
        controller.loadUrl(URL, "");
        // 3 is the request id that comes back with the result.
        controller.evaluateJavaScript("AndroidBridge.receiveValueFromJs(document.title)", 3);
        assertEquals("javascript:AndroidBridge.receiveValueFromJs(document.title)", shadowOf(view).getLastLoadedUrl());

        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        // The bridge is called as the page would call it: receiveValueFromJs returns the title
        // with id 3, and sendMessage passes the text on unchanged.
        bridge.getClass().getMethod("receiveValueFromJs", String.class).invoke(bridge, "Lobby");
        bridge.getClass().getMethod("sendMessage", String.class).invoke(bridge, "{\"a\":1}");

        assertArrayEquals(new Object[] {7L, 3, "Lobby"}, QtHost.last("onJavaScriptEvaluatedNative"));
        assertArrayEquals(new Object[] {7L, "{\"a\":1}"}, QtHost.last("onPostMessageReceivedNative"));
    }

    @Test
    public void jsInterfacesAddedByClassNameTrackForThePage() {
        // Interfaces are added by class name, and each registers under its own JS name, JSFrame or
        // CoralAndroid; the Coral class is a subclass of the plain one.
        controller.addJavascriptInterface("com.bralevo.appsflyer.AppsflyerJavascriptInterface");
        controller.addJavascriptInterface("com.bralevo.appsflyer.AppsflyerCorelJavascriptInterface");
        AppsflyerJavascriptInterface frame = (AppsflyerJavascriptInterface) shadowOf(view).getJavascriptInterface("JSFrame");
        AppsflyerJavascriptInterface coral = (AppsflyerJavascriptInterface) shadowOf(view).getJavascriptInterface("CoralAndroid");
        assertSame(AppsflyerJavascriptInterface.class, frame.getClass());
        assertSame(AppsflyerCorelJavascriptInterface.class, coral.getClass());

        // pushUserID sets the customer id and logs af_login with IMSPlayerID; trackFirstDeposit
        // logs af_purchase with revenue and currency; trackNewUser logs af_complete_registration
        // without setting a customer id, since only P42 is kept; showAndroidToast shows a toast.
        frame.pushUserID("P42");
        frame.trackFirstDeposit("25.00", "EUR", "tx1");
        coral.trackNewUser("P43");
        frame.showAndroidToast("Welcome");

        assertEquals(Collections.singletonList("P42"), ShadowAppsFlyer.customerIds);
        assertEquals(Arrays.asList("af_login", "af_purchase", "af_complete_registration"), ShadowAppsFlyer.eventNames());
        assertEquals("P42", ShadowAppsFlyer.events.get(0).getValue().get("IMSPlayerID"));
        assertEquals("25.00", ShadowAppsFlyer.events.get(1).getValue().get("af_revenue"));
        assertEquals("EUR", ShadowAppsFlyer.events.get(1).getValue().get("af_currency"));
        assertEquals("P43", ShadowAppsFlyer.events.get(2).getValue().get("IMSPlayerID"));
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupLinkOpensInTheBrowserUnlessBlocked() {
        // A popup's link opens in an ACTION_VIEW intent, and the popup view is removed from its
        // parent.
        WebView popup = popup();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://promo.example/"));
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/")).toUri(0),
                shadowOf(activity).getNextStartedActivity().toUri(0));
        assertNull(popup.getParent());

        // A link Qt blocks and an htcmd: link are both overridden and reported as blocks with id
        // 7, and neither opens an activity.
        QtHost.blockedUrls.add("https://bad.example/");
        for (String url : Arrays.asList("https://bad.example/", "htcmd:close")) {
            popup = popup();
            assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, url));
            assertArrayEquals(new Object[] {7L, url}, QtHost.last("onBlockLoadNative"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, QtHost.calls("shouldStartLoadNative").size()); // the two web links, htcmd: is not asked
    }

    // Calls onCreateWindow as the engine does for a popup the user opened: the message carries a
    // WebViewTransport, the chrome client must accept it and put its new WebView into the
    // transport.
    private WebView popup() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        return ((WebView.WebViewTransport) message.obj).getWebView();
    }

    @Test
    public void sslErrorProceedsOnlyInDebuggableBuildWhoseQtSkipsVerification() {
        // By default the error is cancelled; Qt skipping verification is not enough, and only a
        // debuggable app whose Qt skips verification proceeds.
        assertEquals("cancel", sslError());
        QtHost.verifySslCertificate = false;
        assertEquals("cancel", sslError());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("proceed", sslError());
    }

    private String sslError() {
        // Holds which answer the client gave; null would mean it called neither.
        final String[] answer = {null};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        // An untrusted-certificate error with no certificate, for the page URL.
        client().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        return answer[0];
    }

    @Test
    public void inTheBackgroundCallbacksAreDroppedAndLoadsRefused() throws Exception {
        // With the app in the background the load is refused, and no callback or bridge message
        // reaches Qt, not even the filter question.
        ScreenUtils.isForeground = false;
        controller.loadUrl(URL, "");
        client().onPageStarted(view, URL, null);
        client().onPageFinished(view, URL);
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("sendMessage", String.class).invoke(bridge, "{}");

        assertNull(shadowOf(view).getLastLoadedUrl());
        for (String call : Arrays.asList("shouldStartLoadNative", "onStartLoadNative", "onFinishLoadNative",
                "onBlockLoadNative", "onPostMessageReceivedNative")) {
            assertEquals(call, Collections.emptyList(), QtHost.calls(call));
        }
    }
}
