/*
 * Drives CoralWebViewControllerQML as Qt does, on a launched PokerActivity, and checks how it
 * works over the GCI SDK's SdkWebView. setUp creates the controller with id 9, whose web view
 * becomes the last child of the Qt layout. The tests check placement, GET loading, the JavaScript
 * bridge, HTML loading and destroy, then SDK start-up and login tracking, and that recreate swaps
 * both clients while keeping the URL filter. QtHost records each native callback with its
 * arguments, and the AppsFlyer library is replaced by the shadow from GciSdkTest.
 */
package com.bralevo.qtshare;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsee.Appsee;
import com.bralevo.PokerActivity;
import com.bralevo.platform.ScreenUtils;
import com.daldelia.gci_sdk.GCISDK;
import com.daldelia.gci_sdk.GciSdkTest.ShadowAppsFlyer;
import com.daldelia.gci_sdk.MessageDelegateInterface;
import com.daldelia.gci_sdk.SdkWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import qtstandin.QtHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CoralWebViewControllerQML over the GCI SDK's SdkWebView, initGcisdk, trackLogin, recreate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppsFlyer.class)
public class CoralWebViewControllerQMLTest {
    private static final String URL = "https://casino.example/home";
    private PokerActivity activity;
    private CoralWebViewControllerQML controller;
    private WebView view;

    @Before
    public void setUp() {
        QtHost.reset();
        Appsee.reset();
        ShadowAppsFlyer.reset();
        // GCISDK keeps one instance in mInstance; nulling it gives each test a fresh SDK that has
        // not been started.
        ReflectionHelpers.setStaticField(GCISDK.class, "mInstance", null);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
        // Marks the app as in the foreground; WebViewControllerQMLTest shows that in the
        // background callbacks are dropped and loads refused.
        ScreenUtils.isForeground = true;
        // The Qt layout is the first child of the content frame; create adds its view after the
        // existing children, so the last child is the new web view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        controller = new CoralWebViewControllerQML();
        // 9 is the controller id; it returns as the first argument, a long, of each native
        // callback.
        controller.create(activity, 9);
        view = (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void sdkWebViewIsPlacedInQtLayoutShownAndLoadsThroughTheSdk() throws Exception {
        // The view gets id 200, starts invisible, and already has the SDK's MessageDelegate
        // attached.
        assertEquals(200, view.getId());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(shadowOf(view).getJavascriptInterface("MessageDelegate") instanceof MessageDelegateInterface);

        controller.setGeometry(0, 40, 320, 180);
        controller.setVisibility(true);
        assertArrayEquals(new int[] {0, 40, 320, 180}, controller.getGeometry());
        assertTrue(controller.isVisible());

        controller.loadUrl(URL, "a=1"); // the SDK's page loads by GET; the data is not sent
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        // The script is run by loading it as a javascript: URL; 4 is the request id that travels
        // back with the result.
        controller.evaluateJavaScript("AndroidBridge.receiveValueFromJs(1)", 4);
        assertEquals("javascript:AndroidBridge.receiveValueFromJs(1)", shadowOf(view).getLastLoadedUrl());
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        // Calling the bridge as the page would hands the result to Qt as controller id 9, request
        // id 4 and the value.
        bridge.getClass().getMethod("receiveValueFromJs", String.class).invoke(bridge, "1");
        assertArrayEquals(new Object[] {9L, 4, "1"}, QtHost.last("onJavaScriptEvaluatedNative"));

        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client is the SDK's own type, yet a page start still reaches Qt with id 9.
        assertTrue(client instanceof SdkWebView.SdkWebViewClient);
        client.onPageStarted(view, URL, null);
        assertArrayEquals(new Object[] {9L, URL}, QtHost.last("onStartLoadNative"));

        // loadData is checked with the plain controller's helper, which decodes the base64 data
        // back to the markup.
        controller.loadData(WebViewControllerQMLTest.HTML);
        assertEquals(WebViewControllerQMLTest.HTML, WebViewControllerQMLTest.loadedHtml(view));
        // destroy must both detach the view from its parent and destroy it.
        controller.destroy();
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void initGcisdkStartsTheSdkWithItsValuesAndTrackLoginTracks() {
        // The Appsee key goes to Appsee, the AppsFlyer key to startTracking, and the leading true
        // becomes the SDK's debug flag; the last argument is the user id prefix.
        CoralWebViewControllerQML.initGcisdk(activity, true, "appsee-key", "af-key", "adv", "cref", "pid",
                "mcref", "sucref", "mpid", "supid", "pfx-");
        assertEquals("appsee-key", Appsee.apiKey);
        assertEquals("af-key", ShadowAppsFlyer.startKey);
        assertTrue(GCISDK.getInstance().debug);

        // Login is tracked once in each library: Appsee's user id gets the prefix pfx- in front of
        // the player code, while AppsFlyer gets the bare code as customer id and an af_login
        // event.
        CoralWebViewControllerQML.trackLogin(activity, "bob", "P1");
        assertEquals(Collections.singletonList("login"), Appsee.events);
        assertEquals("pfx-P1", Appsee.userId);
        assertEquals(Collections.singletonList("P1"), ShadowAppsFlyer.customerIds);
        assertEquals(Arrays.asList("af_login"), ShadowAppsFlyer.eventNames());
    }

    @Test
    public void recreateReplacesTheClientsWhichStillFilter() {
        WebViewClient oldClient = shadowOf(view).getWebViewClient();
        WebChromeClient oldChrome = shadowOf(view).getWebChromeClient();

        // recreate must install new client objects, still of the SDK's type.
        controller.recreate(activity, 9);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertNotSame(oldClient, client);
        assertNotSame(oldChrome, shadowOf(view).getWebChromeClient());
        assertTrue(client instanceof SdkWebView.SdkWebViewClient);

        // Once Qt blocks the URL, the new client overrides the load and reports onBlockLoadNative
        // with id 9, so the filter survives recreate.
        QtHost.blockedUrls.add(URL);
        assertTrue(client.shouldOverrideUrlLoading(view, URL));
        assertArrayEquals(new Object[] {9L, URL}, QtHost.last("onBlockLoadNative"));
    }
}
