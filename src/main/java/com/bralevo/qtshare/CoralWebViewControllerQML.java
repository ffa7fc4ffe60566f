/*
 * Drives one Android WebView that sits inside a Qt native layout, on behalf of native code that
 * knows it by a handler id. Each public method hops to the activity's UI thread through
 * runOnUiThread and blocks for up to 500 ms (2000 ms for screenshots), so values written into
 * small arrays can be returned to the caller. The WebView clients that create installs, and that
 * recreate installs again, send page events through private wrappers. Those wrappers call the
 * native methods only while ScreenUtils.isForeground is set, and they ask native code whether each
 * URL may load. State is shared through webViewEx_, the static activity_, url_, needReload_ and
 * the WebViewEx loaded_ flag that gates fit-to-width scaling. create must run before the other
 * instance calls, which do nothing while webViewEx_ is null.
 */
package com.bralevo.qtshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.daldelia.gci_sdk.GCISDK;
import com.daldelia.gci_sdk.GCISDKtracker;
import com.daldelia.gci_sdk.InitParams;
import com.daldelia.gci_sdk.SdkWebView;
import com.bralevo.KeyboardHandler;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * An instance holds at most one WebViewEx at a time. activity_ is static, so the most recent
 * create call sets the activity that every instance uses for UI-thread posting and for starting
 * intents.
 */
public class CoralWebViewControllerQML {

    /**
     * Built in create from activity_ and set to null by destroy. It supplies the native layout
     * that hosts the WebView and reads and writes its absolute layout params.
     */
    private QtHelper qtHelper_;
    /**
     * Shared by all instances and replaced by each create call. While it is null, runOnUiThread
     * and runOnUiThreadWithoutSync only log and drop the action.
     */
    private static Activity activity_;
    private WebViewEx webViewEx_ = null;
    /**
     * The last URL passed to loadUrl(String, String). makeScale uses it to skip fit-to-width
     * scaling for .png and .jpg images. loadData does not change it.
     */
    private String url_ = "";
    /**
     * Set by getDrawingCache when it had to make a hidden view visible to capture it. The next
     * setVisibility(true) clears it and reloads the page.
     */
    private boolean needReload_ = false;

    /**
     * Pairs the SdkWebView with the handler id and the flags that the client callbacks and the
     * scaling code read. Every access happens through the controller's webViewEx_ field or through
     * a captured reference to it.
     */
    private static class WebViewEx
    {

        /**
         * The handler id given to create. It is passed as the first argument of every native
         * callback so native code can tell which controller the event belongs to.
         */
        private long id_ = 0;
        /**
         * While true, the client callbacks stop forwarding start, finish, fail and block events,
         * and the SSL override is never taken. loadUrl and reload set it back to false.
         */
        private boolean shouldIgnoreDelegate_ = false;
        /**
         * Request id of the script most recently sent by evaluateJavaScript. -1 means no request
         * is pending, and it returns to -1 after AndroidBridge.receiveValueFromJs reports a value.
         */
        private int pendingScriptEvaluateId_ = -1;
        /**
         * Set in create so that this class's own loadUrl and postUrl ask native code through
         * shouldStartLoad. While it is null, they load without asking.
         */
        private CoralWebViewControllerQML controller_ = null;
        public SdkWebView sdkWebView = null;
        /**
         * Set by setUseZoom. makeScale and the layout listener scale the page only while this is
         * true.
         */
        public boolean useZoom_ = false;
        /**
         * Cleared before some loads and set again by onFinishLoad and by onFailLoad. Scaling waits
         * for it, because the injected script measures document.body.
         */
        public boolean loaded_ = false;

        /**
         * SdkWebView receives both the application and the activity. Its mWebView field is the
         * WebView that every other method configures and drives.
         */
        public WebViewEx(Activity activity) {
            sdkWebView = new SdkWebView(activity.getApplication(), activity);
        }

        public void setSelfId(long id) {
            id_ = id;
        }

        public long getSelfId() {
            return id_;
        }

        /**
         * Asks native code before loading unless no controller is attached. When the controller
         * refuses (which includes whenever the app is in the background), the URL is only logged.
         */
        public void loadUrl(String url) {

            if (controller_ == null || controller_.shouldStartLoad(getSelfId(), url)) {
                PokerLog.w(getClass().getName(), "loadUrl url " + url + "controller_ = " + controller_);
                // loaded_ is cleared and focus is requested again only when the view has focus. An
                // unfocused view keeps its previous loaded_ value until the next finish or fail
                // callback.
                if (sdkWebView.mWebView.isFocused()) {
                    loaded_ = false;

                    sdkWebView.loadWebViewWithUrl(url);
                    sdkWebView.mWebView.requestFocus();
                }
                else {
                    sdkWebView.loadWebViewWithUrl(url);
                }
                // Cookies are re-enabled after every load that was allowed.
                CookieManager.getInstance().setAcceptCookie(true);
            }
            else {
                PokerLog.w(getClass().getName(), "loadUrl url skipped " + url);
            }
        }

        /**
         * Unlike loadUrl, this skips the native shouldStartLoad check and passes data, mimeType
         * and encoding straight to WebView.loadData.
         */
        public void loadData(String data, String mimeType, String encoding) {
            PokerLog.i("CoralWebViewControllerQML Log", "webview loadData " + data);
            if (sdkWebView.mWebView.isFocused()) {
                loaded_ = false;
                sdkWebView.mWebView.loadData(data, mimeType, encoding);
                sdkWebView.mWebView.requestFocus();
            }
            else {
                sdkWebView.mWebView.loadData(data, mimeType, encoding);
            }
        }

        /**
         * Uses the same permission check and focus handling as loadUrl. The URL is loaded through
         * SdkWebView.loadWebViewWithUrl.
         */
        public void postUrl(String url, byte[] data) {
            if (controller_ == null || controller_.shouldStartLoad(getSelfId(), url)) {
                PokerLog.i(getClass().getName(), "postUrl url " + url + "controller_ = " + controller_);

                if (sdkWebView.mWebView.isFocused()) {
                    loaded_ = false;
                    sdkWebView.loadWebViewWithUrl(url);
                }
                else {
                    sdkWebView.loadWebViewWithUrl(url);
                }
            }
            else {
                PokerLog.w(getClass().getName(), "postUrl url skipped " + url);
            }
        }

        public void setShouldIgnoreDelegate(boolean b) {
            shouldIgnoreDelegate_ = b;
        }

        public boolean shouldIgnoreDelegate() { return shouldIgnoreDelegate_; }

        public void setPendingScriptEvaluateId(int i) {
            pendingScriptEvaluateId_ = i;
        }

        public int getPendingScriptEvaluateId() {
            return pendingScriptEvaluateId_;
        }
    }

    /**
     * Receives messages from the page's AndroidBridge.sendMessage. They are dropped while the app
     * is in the background.
     */
    private void onPostMessageReceived(long id, String message) {
        if (ScreenUtils.isForeground)
            onPostMessageReceivedNative(id, message);
    }

    /**
     * Answers false while the app is in the background. Every client callback then treats the URL
     * as blocked: shouldOverrideUrlLoading cancels it and onPageStarted stops loading.
     */
    private boolean shouldStartLoad(long id, String url) {
        if (ScreenUtils.isForeground)
            return shouldStartLoadNative(id, url);
        else
            return false;
    }

    /**
     * Returning false while the app is in the background never enables the SSL override, because
     * that override needs this to be false.
     */
    private boolean shouldVerifySslCertificate(long id, String url) {
        if (ScreenUtils.isForeground)
            return shouldVerifySslCertificateNative(id, url);
        else
            return false;
    }

    private void onStartLoad(long id, String url) {
        if (ScreenUtils.isForeground)
            onStartLoadNative(id, url);
    }

    /**
     * Called from onPageFinished on the UI thread. loaded_ is set even in the background, so a
     * later layout change or setVisibility can still scale the page.
     */
    private void onFinishLoad(long id, String url) {
        PokerLog.i("WebViewControllerQML Log", "onFinishLoad " + url);

        if (webViewEx_ != null)
            webViewEx_.loaded_ = true;

        if (ScreenUtils.isForeground)
        {
            onFinishLoadNative(id, url);
            // On the UI thread, makeScale's runOnUiThread runs the action at once, so scaling
            // starts right after native code has been told.
            makeScale();
        }
    }

    /**
     * Runs a javascript: URL that sets the body zoom back to 1. loadUrl calls it before showing an
     * image.
     */
    public void resetScale() {
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if (webViewEx_ != null) {
                    webViewEx_.sdkWebView.loadWebViewWithUrl("javascript: document.body.style.zoom = 1;");
                }
            }
        });
    }

    /**
     * Static and needs no controller. It does nothing when activity is null.
     */
    public static void trackLogin(Activity activity, String sUsername, String sPlayerCode)
    {
        if (activity != null)
            GCISDKtracker.getInstance(activity).LoginTracker(sUsername,sPlayerCode);
    }

    /**
     * Builds InitParams from the given keys and ids and starts the SDK on the activity's UI
     * thread. The caller waits for up to 10 seconds. Any failure, a false result or a timeout is
     * only logged, and the method still returns normally.
     */
    public static void initGcisdk(Activity activity,
                                  boolean bDebug,
                                  final String sAppseeApiKey,
                                  final String sAppsflyerDevKey,
                                  final String sAdvertiser,
                                  final String sCReferer,
                                  final String sProfileId,
                                  final String sMissingCReferer,
                                  final String sSystemUnAvailableCReferer,
                                  final String sMissiongProfileId,
                                  final String sSystemUnavailableProfileId,
                                  final String sAppseePrefix) {
        if (activity != null) {
            try {
                FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            // The two API keys are written as *** so they never appear in the log.
                            // The other values are logged as they are.
                            PokerLog.i("CoralWebViewControllerQML Log", "initGcisdk:\n" +
                                    "sAppseeApiKey = ***\n" +
                                    "sAppsflyerDevKey = ***\n" +
                                    "sAdvertiser = " + sAdvertiser + "\n" +
                                    "sCReferer = " + sCReferer + "\n" +
                                    "sProfileId = " + sProfileId + "\n" +
                                    "sMissingCReferer = " + sMissingCReferer + "\n" +
                                    "sMissiongProfileId = " + sMissiongProfileId + "\n" +
                                    "sSystemUnAvailableCReferer = " + sSystemUnAvailableCReferer + "\n" +
                                    "sSystemUnavailableProfileId = " + sSystemUnavailableProfileId + "\n" +
                                    "sAppseePrefix = " + sAppseePrefix + "\n");

                            InitParams sdkParams = new InitParams(
                                    sAppseeApiKey,
                                    sAppsflyerDevKey,
                                    sAdvertiser,
                                    sCReferer,
                                    sProfileId,
                                    sMissingCReferer,
                                    sMissiongProfileId,
                                    sSystemUnAvailableCReferer,
                                    sSystemUnavailableProfileId,
                                    sAppseePrefix);
                            GCISDK.getInstance().startSDK(activity.getApplication(), sdkParams);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                });
                // When this is called on the UI thread, Activity.runOnUiThread runs the task
                // immediately, so the get below returns at once. Otherwise the task is queued and
                // this thread blocks.
                activity.runOnUiThread(futureResult);
                PokerLog.i("CoralWebViewControllerQML Log", "initGcisdk before wait called");
                // On timeout, FutureTask.get throws TimeoutException, which is caught below. The
                // queued task still starts the SDK later.
                if (futureResult.get(10000, TimeUnit.MILLISECONDS)) {
                    PokerLog.i("CoralWebViewControllerQML Log", "initGcisdk success");
                }
                else {
                    PokerLog.e("CoralWebViewControllerQML Log", "initGcisdk error!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                PokerLog.e("CoralWebViewControllerQML Log", "initGcisdk exception");
            }
        } else {
            PokerLog.e("CoralWebViewControllerQML Log", "initGcisdk skipped. activity is null");
        }
        // The debug flag is set after the start attempt, even when activity was null or the start
        // failed.
        if (bDebug) {
            GCISDK.getInstance().debug = true;
        }
    }

    /**
     * Fits wide pages to the view by injecting a script through loadWebViewWithUrl. It runs only
     * when zoom is enabled, the view has a width, the last load has ended, and url_ names a page
     * rather than an image.
     */
    public void makeScale() {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                boolean bFitToPage = !url_.isEmpty() && !url_.endsWith(".png") && !url_.endsWith(".jpg");
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null && webViewEx_.useZoom_ && webViewEx_.sdkWebView.mWebView.getWidth() > 0 && webViewEx_.loaded_ && bFitToPage) {
                    // The script divides the view width by document.body.scrollWidth. With a 1080
                    // px view and a 1200 px page, scale is 0.9, so the viewport meta width becomes
                    // 1080 (created in head if missing) and body zoom becomes 0.9. A scale between
                    // 0.99 and 1.01, or a zero width, sets zoom to 1.
                    webViewEx_.sdkWebView.loadWebViewWithUrl("javascript: if(" + webViewEx_.sdkWebView.mWebView.getWidth() + " > 0 && document.body.scrollWidth > 0) { var scale = " + webViewEx_.sdkWebView.mWebView.getWidth() + " / document.body.scrollWidth; if(scale > 1.01 || scale < 0.99) { var viewport = document.querySelector(\"meta[name=viewport]\");if(viewport) { viewport.setAttribute('content', 'width=" + webViewEx_.sdkWebView.mWebView.getWidth() + "');}else {var metaTag=document.createElement('meta');metaTag.name = \"viewport\";metaTag.content = \"width=" + webViewEx_.sdkWebView.mWebView.getWidth() + "\";document.getElementsByTagName('head')[0].appendChild(metaTag);}document.body.style.zoom = scale;}else { document.body.style.zoom = 1;}}else { document.body.style.zoom = 1;}");
                }
            }});
    }

    /**
     * A failed load also sets loaded_, so scaling is not held back waiting for a finish event that
     * may never come.
     */
    private void onFailLoad(long id, String url, String error) {

        if (webViewEx_ != null)
            webViewEx_.loaded_ = true;

        if (ScreenUtils.isForeground)
            onFailLoadNative(id, url, error);
    }

    private void onBlockLoad(long id, String url) {
        if (ScreenUtils.isForeground)
            onBlockLoadNative(id, url);
    }

    private void onJavaScriptEvaluated(long id, int requestId, String result) {
        if (ScreenUtils.isForeground)
            onJavaScriptEvaluatedNative(id, requestId, result);
    }

    /**
     * Posts without waiting. recreate uses it, so its caller returns before the clients are
     * replaced.
     */
    private void runOnUiThreadWithoutSync(Runnable r) {
        if (activity_ != null) {
            activity_.runOnUiThread(r);
        } else {
            PokerLog.e("runOnUiThreadWithoutSync", "runOnUiThreadWithoutSync failed. activity is null");
        }
    }

    /**
     * 500 ms is the default wait. getDrawingCache passes 2000 because it lays out and draws the
     * whole view.
     */
    private void runOnUiThread(Runnable r) {
        runOnUiThread(r, 500);
    }

    // Posts the action to the UI thread and blocks until it finishes or the timeout elapses.
    private void runOnUiThread(final Runnable r, long timeoutInMs) {
        if (activity_ != null) {
            try {
                // An exception thrown by r is caught here and turned into false, so it is logged
                // as "error!" and never reaches the caller thread.
                FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            PokerLog.i("CoralWebViewControllerQML Log", "runOnUiThread executing...");
                            r.run();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                });
                // On the UI thread this runs synchronously. Elsewhere it is queued behind pending
                // UI work.
                activity_.runOnUiThread(futureResult);
                PokerLog.i("CoralWebViewControllerQML Log", "runOnUiThread before wait called");
                // If the action does not finish within timeoutInMs, get throws TimeoutException.
                // It is logged below, the method returns, and the action still runs later.
                // Array-based results such as getGeometry's then keep their defaults.
                if (futureResult.get(timeoutInMs, TimeUnit.MILLISECONDS)) {
                    PokerLog.i("CoralWebViewControllerQML Log", "runOnUiThread success");
                }
                else {
                    PokerLog.e("CoralWebViewControllerQML Log", "runOnUiThread error!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                PokerLog.e("CoralWebViewControllerQML Log", "runOnUiThread exception");
            }
        } else {
            PokerLog.i("CoralWebViewControllerQML Log", "runOnUiThread activity is null");
        }
    }

    /**
     * Installs the same chrome client and web view client as create on the existing WebView. The
     * clients read activity_ and webViewEx_ when each event fires, not when they are installed.
     */
    public void recreate(Activity activity, final long handlerId) {
        PokerLog.i("CoralWebViewControllerQML Log", "public void recreate");
        runOnUiThreadWithoutSync(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null)
                {
                    // Pop-up windows (window.open or target links) do not show content. The URL
                    // they would open goes to an external app instead.
                    webViewEx_.sdkWebView.mWebView.setWebChromeClient(new WebChromeClient()
                    {
                        @Override
                        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                            // The parent id is captured when the window is created, so later
                            // events from the pop-up report to the controller that owned it even
                            // if webViewEx_ changes. It is -1 when there is no WebViewEx.
                            long parentId = webViewEx_ != null ? webViewEx_.getSelfId() : -1;
                            WebView newWebView = new WebView(activity_);
                            PokerLog.i("setWebChromeClient", "setWebChromeClient new WebView");

                            // The pop-up WebView is attached under the requesting view so it has a
                            // parent, and it removes itself from that parent once its first
                            // navigation is handled.
                            view.addView(newWebView);

                            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;

                            transport.setWebView(newWebView);
                            // Handing the new WebView back through the transport message lets
                            // WebView route the pop-up's first navigation into it, where
                            // shouldOverrideUrlLoading below intercepts it.
                            resultMsg.sendToTarget();

                            newWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    try {
                                        // URLs starting with "htcmd:" and URLs refused by native
                                        // code are reported as blocked. Anything else opens with
                                        // ACTION_VIEW. When no app can handle it, the exception is
                                        // logged and the pop-up is still removed.
                                        if (!url.startsWith("htcmd:") && shouldStartLoad(parentId, url)){
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse(url));
                                            activity_.startActivity(browserIntent);
                                        }
                                        else {
                                            onBlockLoad(parentId, url);
                                        }

                                    } catch (Exception e) {
                                        PokerLog.w("CoralWebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
                                    }
                                    ((ViewGroup)view.getParent()).removeView(view);
                                    // Returning true stops the pop-up WebView from loading the URL
                                    // itself.
                                    return true;
                                }
                            });
                            return true;
                        }

                    });
                    // Every navigation in the main view is checked with native code before the
                    // WebView may perform it.
                    webViewEx_.sdkWebView.mWebView.setWebViewClient(new SdkWebView.SdkWebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                // After destroy there is no WebViewEx to ask, so the navigation is
                                // cancelled.
                                if (webViewEx_ == null)
                                {
                                    return true;
                                }
                                // A refused URL is reported through onBlockLoad and cancelled. In
                                // the background both the check and the report are skipped, so the
                                // URL is silently cancelled.
                                if (!shouldStartLoad(webViewEx_.getSelfId(), url)) {
                                    PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading true " + url);
                                    onBlockLoad(webViewEx_.getSelfId(), url);
                                    return true;
                                }
                                // For an allowed "tel:123", the dialer opens through ACTION_DIAL
                                // and the WebView does not navigate. When no app handles the
                                // intent, the exception is caught and the method falls through to
                                // return false, so the WebView tries the URL itself.
                                if (url.startsWith("mailto:")) {
                                    activity_.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                                    return true;
                                } else if (url.startsWith("tel:")) {
                                    activity_.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                                    return true;
                                }
                            } catch (Exception e) {
                                PokerLog.w("WebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
                            }
                            // false lets the WebView load the allowed URL in place.
                            PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading false " + url);
                            return false;
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            PokerLog.i(getClass().getName(), "coral onPageStarted url " + url);

                            // Checks again at page start, because loads that do not pass through
                            // shouldOverrideUrlLoading start here without a check.
                            if (webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate()) {
                                // data:text/html pages, such as those from loadData, are reported
                                // as started without asking native code. Any other refused URL is
                                // stopped and reported as blocked.
                                if (url.startsWith("data:text/html") || shouldStartLoad(webViewEx_.getSelfId(), url)) {
                                    onStartLoad(webViewEx_.getSelfId(), url);
                                } else {
                                    view.stopLoading();
                                    onBlockLoad(webViewEx_.getSelfId(), url);
                                }
                            }
                        }

                        // onLoadResource only reports a resource request and cannot cancel it. A
                        // refused resource is reported through onBlockLoad and the superclass call
                        // is skipped. When the delegate is ignored or missing, the superclass
                        // always runs.
                        @Override
                        public void onLoadResource (WebView view, String url) {
                            PokerLog.i(getClass().getName(), "onLoadResource " + url);

                            if(webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate()) {
                                if (shouldStartLoad(webViewEx_.getSelfId(), url) || url.startsWith("data:text/html")) {
                                    PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
                                    super.onLoadResource(view, url);
                                } else {
                                    PokerLog.i(getClass().getName(), "onLoadResource onBlockLoad " + url);
                                    onBlockLoad(webViewEx_.getSelfId(), url);
                                }
                            }
                            else {
                                PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
                                super.onLoadResource(view, url);
                            }
                        }

                        // The superclass runs first, then onFinishLoad sets loaded_ and may scale
                        // the page.
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if(webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate())
                                CoralWebViewControllerQML.this.onFinishLoad(webViewEx_.getSelfId(), url);
                        }

                        // This is the older errorCode and description form of the callback. The
                        // description and failing URL are passed to onFailLoad, which also sets
                        // loaded_.
                        @Override
                        public void onReceivedError(WebView view, int errorCode,
                                                    String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            if(webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate())
                                CoralWebViewControllerQML.this.onFailLoad(webViewEx_.getSelfId(), failingUrl, description);
                        }


                        // The certificate error is accepted only when all of these hold: the app
                        // is debuggable, a WebViewEx exists, the delegate is not ignored, and
                        // native code says this URL need not be verified. In every other case the
                        // superclass handling decides.
                        @Override
                        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                            // Read from activity_ on each error, so it follows the build's
                            // FLAG_DEBUGGABLE flag.
                            boolean debug = (0 != (activity_.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                            if (webViewEx_ != null && debug && !webViewEx_.shouldIgnoreDelegate() && !shouldVerifySslCertificate(webViewEx_.getSelfId(), error.getUrl())) {
                                handler.proceed();
                            } else {
                                super.onReceivedSslError(view, handler, error);
                            }
                        }
                    });

                }

            }
        });
    }


    /**
     * Must run before any other instance method. It stores the activity, then builds and
     * configures the WebView on the UI thread and adds it, hidden, to the native layout. handlerId
     * becomes the id for every later native callback.
     */
    public void create(Activity activity, final long handlerId)
    {
        // Overwrites the static activity for every instance. This must happen before runOnUiThread
        // below, which returns without doing anything while activity_ is null.
        activity_ = activity;
        qtHelper_ = new QtHelper(activity_);
        PokerLog.i("CoralWebViewControllerQML Log", "public void create");
        // Waits up to 500 ms. If the wait runs out, setup continues on the UI thread and the
        // methods called in the meantime find webViewEx_ still null and do nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewEx_ = new WebViewEx(activity_);
                // Layout changes trigger fit-to-width scaling, so rotation or a call to
                // setGeometry refits a page that has already loaded.
                webViewEx_.sdkWebView.mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right,
                                               final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                                               final int oldBottom) {

                        // All-zero bounds appear when the view is laid out with no size, and there
                        // is nothing to scale then.
                        if (!(left == 0 && top == 0 && right == 0 && bottom == 0)) {
                            if (webViewEx_ != null && right - left > 0 && webViewEx_.useZoom_ && webViewEx_.loaded_) {
                                makeScale();
                            }
                        }

                        }
                    });

                // Lets WebViewEx.loadUrl and postUrl ask native code through shouldStartLoad.
                webViewEx_.controller_ = CoralWebViewControllerQML.this;
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // setAcceptThirdPartyCookies exists from Lollipop on. Older versions use the
                // default that the global setAcceptCookie above controls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webViewEx_.sdkWebView.mWebView, true);
                }
                webViewEx_.setSelfId(handlerId);
                WebSettings settings = webViewEx_.sdkWebView.mWebView.getSettings();
                // JavaScript is needed for the AndroidBridge, evaluateJavaScript and the scaling
                // script. Windows opened by scripts and multiple-window support route pop-ups to
                // onCreateWindow.
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setDomStorageEnabled(true);
                settings.setPluginState(WebSettings.PluginState.ON);
                settings.setUseWideViewPort(true);

                // With multiple-window support off, WebView would load pop-up targets in this view
                // and onCreateWindow would never be called.
                settings.setSupportMultipleWindows(true);

                webViewEx_.sdkWebView.mWebView.setVerticalScrollBarEnabled(false);
                webViewEx_.sdkWebView.mWebView.setHorizontalScrollBarEnabled(false);

                // Remote debugging of web content is switched on only for debuggable builds on
                // KitKat or later. Failures are printed and do not stop setup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        PackageManager packageManager = activity_.getPackageManager();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo( activity_.getPackageName(), 0);
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
                            WebView.setWebContentsDebuggingEnabled(true);
                            System.out.println("Web contents debugging is now enabled!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same pop-up handling as recreate: the first URL goes to an external app, or is
                // blocked, and the pop-up view is removed.
                webViewEx_.sdkWebView.mWebView.setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                        long parentId = webViewEx_ != null ? webViewEx_.getSelfId() : -1;
                        WebView newWebView = new WebView(activity_);
                        PokerLog.i("setWebChromeClient", "setWebChromeClient new WebView");

                        view.addView(newWebView);

                        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;

                        transport.setWebView(newWebView);
                        resultMsg.sendToTarget();

                        newWebView.setWebViewClient(new WebViewClient()
                                {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        try {
                                            if (!url.startsWith("htcmd:") && shouldStartLoad(parentId, url)){
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                                browserIntent.setData(Uri.parse(url));
                                                activity_.startActivity(browserIntent);
                                            }
                                            else {
                                                onBlockLoad(parentId, url);
                                            }

                                        } catch (Exception e) {
                                            PokerLog.w("CoralWebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
                                        }
                                        ((ViewGroup)view.getParent()).removeView(view);
                                        return true;
                                    }
                                });
                        return true;
                    }

                });

                // Same navigation, page-start, resource, finish, error and SSL rules as the client
                // set in recreate, applied here for the first time.
                webViewEx_.sdkWebView.mWebView.setWebViewClient(new SdkWebView.SdkWebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            if (webViewEx_ == null)
                            {
                                return true;
                            }
                            if (!shouldStartLoad(webViewEx_.getSelfId(), url)) {
                                PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading true " + url);
                                onBlockLoad(webViewEx_.getSelfId(), url);
                                return true;
                            }
                            if (url.startsWith("mailto:")) {
                                activity_.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                                return true;
                            } else if (url.startsWith("tel:")) {
                                activity_.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                                return true;
                            }
                        } catch (Exception e) {
                            PokerLog.w("WebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
                        }
                        PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading false " + url);
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        PokerLog.i(getClass().getName(), "coral onPageStarted url " + url);


                        if (webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate()) {
                            if (url.startsWith("data:text/html") || shouldStartLoad(webViewEx_.getSelfId(), url)) {
                                onStartLoad(webViewEx_.getSelfId(), url);
                            } else {
                                view.stopLoading();
                                onBlockLoad(webViewEx_.getSelfId(), url);
                            }
                        }
                    }

                @Override
                public void onLoadResource (WebView view, String url) {
                    PokerLog.i(getClass().getName(), "onLoadResource " + url);

                    if (webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate()) {

                        if (shouldStartLoad(webViewEx_.getSelfId(), url) || url.startsWith("data:text/html")) {
                            PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
                            super.onLoadResource(view, url);
                        } else {
                            PokerLog.i(getClass().getName(), "onLoadResource onBlockLoad " + url);
                            onBlockLoad(webViewEx_.getSelfId(), url);
                        }

                    } else {
                        PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
                        super.onLoadResource(view, url);
                    }
                }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate())
                        {
                            CoralWebViewControllerQML.this.onFinishLoad(webViewEx_.getSelfId(), url);
                        }
                    }


                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (webViewEx_ != null && !webViewEx_.shouldIgnoreDelegate())
                    {
                        CoralWebViewControllerQML.this.onFailLoad(webViewEx_.getSelfId(), failingUrl, description);
                    }
                }


                @Override
                public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                    boolean debug = (0 != (activity_.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    if (webViewEx_ != null && debug && !webViewEx_.shouldIgnoreDelegate() && !shouldVerifySslCertificate(webViewEx_.getSelfId(), error.getUrl())) {
                        handler.proceed();
                    } else {
                        super.onReceivedSslError(view, handler, error);
                    }
            }
            });

                // This check always passes after the assignments above. The rest of the setup
                // makes the view focusable and attaches it to the Qt layout.
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null)
                {
                    webViewEx_.sdkWebView.mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    settings.setLightTouchEnabled(true);
                    webViewEx_.sdkWebView.mWebView.setFocusableInTouchMode(true);
                    webViewEx_.sdkWebView.mWebView.requestFocus(View.FOCUS_DOWN);
                    // A tap gives the view focus so text fields can receive keyboard input.
                    // Returning false leaves the event to the WebView. setUseZoom replaces this
                    // listener.
                    webViewEx_.sdkWebView.mWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_DOWN:
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });

                    // The view starts hidden and transparent, so the Qt scene below shows through
                    // until setVisibility(true) or enableTransparentMode(false).
                    webViewEx_.sdkWebView.mWebView.setVisibility(View.INVISIBLE);
                    webViewEx_.sdkWebView.mWebView.setBackgroundColor(Color.TRANSPARENT);

                    // A view can have only one parent, so it is detached from any earlier one
                    // before addView. Without this, addView would throw.
                    ViewGroup viewParent = (ViewGroup) webViewEx_.sdkWebView.mWebView.getParent();
                    if (viewParent != null)
                    {
                        viewParent.removeView(webViewEx_.sdkWebView.mWebView);
                    }
                    // The view fills the native layout until setGeometry gives it absolute bounds.
                    ViewGroup nativeLayout = qtHelper_.getNativeLayout();
                    nativeLayout.addView(webViewEx_.sdkWebView.mWebView,new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Other native UI is told once the WebView is in the layout.
                    NativeButtonController.onWebViewAppeared();
                }
            }
        });
    }

    /**
     * Waits up to 500 ms. After this runs, qtHelper_ is null too, so a new create call is needed
     * before the controller can show a WebView again.
     */
    public void destroy()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null)
                {
                    // The WebView leaves the keyboard resize list and the native layout and is
                    // destroyed; later calls become no-ops because of the null checks.
                    KeyboardHandler.removeWebViewToResize(webViewEx_.sdkWebView.mWebView);
                    qtHelper_.getNativeLayout().removeView(webViewEx_.sdkWebView.mWebView);
                    webViewEx_.sdkWebView.mWebView.destroy();
                    webViewEx_ = null;
                    qtHelper_ = null;
                }
            }
        });
    }

    /**
     * Sets only the WebView's overview mode, so pages load zoomed out to fit their content width.
     * setUseZoom writes the same setting.
     */
    public void setScaleToFit(final boolean scaleToFit) {
        PokerLog.i("CoralWebViewControllerQML Log", "public void setScaleToFit (" + scaleToFit + " )");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null)
                {
                    webViewEx_.sdkWebView.mWebView.getSettings().setLoadWithOverviewMode(scaleToFit);
                }
            }
        });
    }

    /**
     * Public entry point for the fit-to-width script. It has the same conditions as makeScale:
     * zoom enabled, page loaded, view width above zero, and url_ not an image.
     */
    public void makeZoom()
    {
        PokerLog.i("CoralWebViewControllerQML Log", "public void makeZoom ()");
        makeScale();
    }

    /**
     * Turns on the fit-to-width path (useZoom_) and overview mode together, and swaps the touch
     * handling.
     */
    public void setUseZoom(final boolean bUseZoom)
    {
        PokerLog.i("CoralWebViewControllerQML Log", "public void setUseZoom (" + bUseZoom + " )");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null)
                {
                    webViewEx_.useZoom_ = bUseZoom;
                    webViewEx_.sdkWebView.mWebView.getSettings().setLoadWithOverviewMode(bUseZoom);

                    // A view holds one OnTouchListener, so this replaces the focus-on-tap listener
                    // from create. With zoom on, move events are consumed and never reach the
                    // WebView. With zoom off, every event passes through.
                    webViewEx_.sdkWebView.mWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return event.getAction() == MotionEvent.ACTION_MOVE && bUseZoom;
                            }
                    });
                }
            }
        });
    }

    /**
     * x and y are relative to the native layout, and w and h are in that layout's units. The y and
     * h values are also stored as view tags under keys looked up by resource name.
     */
    public void setGeometry(final int x, final int y, final int w, final int h) {
        PokerLog.i("CoralWebViewControllerQML Log", "public void setGeometry (" + x + " " + y + " " + w + " " + h + " )");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {

                    qtHelper_.setLayoutParams(webViewEx_.sdkWebView.mWebView, new AbsoluteLayout.LayoutParams(w, h, x, y));
                    // getIdentifier returns 0 when the integer resource is missing. setTag then
                    // throws for the invalid key, and the runOnUiThread wrapper catches and logs
                    // it after the layout params were already applied.
                    int nWebViewYPosKey = activity_.getResources().getIdentifier("web_view_y_pos_key", "integer", activity_.getPackageName());
                    webViewEx_.sdkWebView.mWebView.setTag(nWebViewYPosKey, y);
                    int nWebViewHeightKey = activity_.getResources().getIdentifier("web_view_height_key", "integer", activity_.getPackageName());
                    webViewEx_.sdkWebView.mWebView.setTag(nWebViewHeightKey, h);
                }
            }
        });
    }

    /**
     * Returns {x, y, width, height} from the view's absolute layout params. It returns {0, 0, 0,
     * 0} when there is no WebViewEx or the 500 ms wait runs out before the UI thread fills the
     * array.
     */
    public int[] getGeometry() {
        final int[] result = {0, 0, 0, 0};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null) {
                    AbsoluteLayout.LayoutParams params = qtHelper_.getLayoutParams(webViewEx_.sdkWebView.mWebView);
                    result[0] = params.x;
                    result[1] = params.y;
                    result[2] = params.width;
                    result[3] = params.height;
                }
            }
        });
        return result;
    }

    /**
     * Adds the WebView to, or removes it from, the KeyboardHandler list of views resized when the
     * soft keyboard shows. destroy removes it as well.
     */
    public void SetResizeOnKeyboard(final boolean b)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null) {
                    PokerLog.i("CoralWebViewControllerQML Log", "SetResizeOnKeyboard " + b + " for  webview " + webViewEx_.sdkWebView.mWebView);
                    if (b) {
                        KeyboardHandler.addWebViewToResize(webViewEx_.sdkWebView.mWebView);
                    } else {
                        KeyboardHandler.removeWebViewToResize(webViewEx_.sdkWebView.mWebView);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the view. It always requests focus and a new layout, and then refits the
     * page.
     */
    public void setVisibility(final boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    PokerLog.e("CoralWebViewControllerQML Log", "setVisibility " + b);
                    webViewEx_.sdkWebView.mWebView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                    // A page captured by getDrawingCache while hidden is reloaded the first time
                    // the view is shown again. Hiding the view leaves the flag set.
                    if (needReload_ && b) {
                        needReload_ = false;
                        webViewEx_.sdkWebView.mWebView.reload();
                    }
                    webViewEx_.sdkWebView.mWebView.requestFocus();
                    webViewEx_.sdkWebView.mWebView.invalidate();
                    webViewEx_.sdkWebView.mWebView.requestLayout();

                    // Already on the UI thread, so the scaling check runs immediately with the new
                    // visibility and size.
                    makeScale();
                    qtHelper_.getNativeLayout().requestLayout();
                }
            }
        });
    }

    /**
     * Returns false when there is no WebView or the 500 ms wait runs out.
     */
    public boolean isVisible() {
        final boolean[] visible = {false};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    visible[0] = webViewEx_.sdkWebView.mWebView.getVisibility() == View.VISIBLE ? true : false;
                }
            }
        });
        return visible[0];
    }

    /**
     * Creates an object of the named class and exposes it to page scripts under the name returned
     * by its getNamespace method.
     */
    public void addJavascriptInterface(final String javascriptInterfaceClass) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The class needs a public constructor that takes a Context, which receives
                    // activity_, and a public no-argument getNamespace returning a String. Any
                    // reflection failure is logged and nothing is added.
                    Class<?> interfaceClass = Class.forName(javascriptInterfaceClass);
                    Constructor<?> constructor = interfaceClass.getConstructor(Context.class);
                    Object javascriptInterface = constructor.newInstance(activity_);
                    Method method = interfaceClass.getMethod("getNamespace");
                    String namespace = (String)method.invoke(javascriptInterface);
                    if (webViewEx_ != null) {
                        webViewEx_.sdkWebView.mWebView.addJavascriptInterface(javascriptInterface, namespace);
                    }
                    PokerLog.i("addJavascriptInterface", "addJavascriptInterface: " + javascriptInterfaceClass + " namespace: " + namespace);
                } catch (Exception e) {
                    PokerLog.i("addJavascriptInterface", "addJavascriptInterface: exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * true makes the page background transparent, as create leaves it. false paints it white.
     */
    public void enableTransparentMode(final boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    if (b) {
                        webViewEx_.sdkWebView.mWebView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        webViewEx_.sdkWebView.mWebView.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        });
    }

    /**
     * Loads an HTML string in UTF-8 without asking native code first. onPageStarted treats the
     * resulting data:text/html page as allowed.
     */
    public void loadData(final String data) {
        PokerLog.i("CoralWebViewControllerQML Log", "start loadData " + data);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PokerLog.i("CoralWebViewControllerQML Log", "runOnUiThread loadData " + data);
                // url_ is left unchanged, so makeScale judges data pages by the last loadUrl URL.
                // Only NO_PADDING is passed, without NO_WRAP, so the Base64 output still has line
                // breaks. For example, "ab" encodes to "YWI" rather than "YWI=".
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    // Sent as base64, so characters such as '#' or '%' in data stay as they are.
                    webViewEx_.sdkWebView.mWebView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
                }
            }
        });
    }

    /**
     * Re-enables callback forwarding, registers the AndroidBridge, records the URL and loads it
     * through SdkWebView.
     */
    public void loadUrl(final String urlString, final String postParams) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {

                    // Events for this load reach native code again even if something had set the
                    // ignore flag.
                    webViewEx_.setShouldIgnoreDelegate(false);

                    // The "AndroidBridge" object is added again on each loadUrl call. Both methods
                    // run on a WebView background thread and use the view they were added to, so
                    // a message sent during or after destroy still carries its id.
                    final WebViewEx webViewEx = webViewEx_;
                    // Page scripts call AndroidBridge.receiveValueFromJs to return the result of
                    // evaluateJavaScript, and AndroidBridge.sendMessage to post messages to native
                    // code. Both pass the foreground gate.
                    webViewEx_.sdkWebView.mWebView.addJavascriptInterface(new Object()
                    {
                        @JavascriptInterface
                        public void receiveValueFromJs(String value) {
                            if (webViewEx.sdkWebView.mWebView != null) {
                                onJavaScriptEvaluated(webViewEx.getSelfId(), webViewEx.getPendingScriptEvaluateId(), value);
                                webViewEx.setPendingScriptEvaluateId(-1);
                            }
                        }

                        @JavascriptInterface
                        public void sendMessage(String msg) {
                            PokerLog.d("CoralWebViewControllerQML Log", "BridgeJavascriptInterface sendPostMessage: " + msg);
                            onPostMessageReceived(webViewEx.getSelfId(), msg);
                        }
                     } , "AndroidBridge");

                    // Recorded before loading, so the finish callback's makeScale sees the new
                    // URL.
                    url_ = urlString;

                    // For .png and .jpg URLs the zoom is reset to 1 and overview mode is forced
                    // on, so the whole image fits. makeScale's fit-to-width step skips these URLs.
                    if (urlString.endsWith(".png") || urlString.endsWith(".jpg")) {
                        resetScale();
                        webViewEx_.sdkWebView.mWebView.getSettings().setLoadWithOverviewMode(true);
                    }
                    // postParams must not be null. isEmpty would throw, the wrapper would log the
                    // exception, and nothing would load.
                    if (!postParams.isEmpty()) {
                        webViewEx_.sdkWebView.loadWebViewWithUrl(urlString);
                    } else {
                        webViewEx_.sdkWebView.loadWebViewWithUrl(urlString);
                    }
                }
            }
        });
    }

    /**
     * Stops the current page load. Nothing happens without a WebView.
     */
    public void stopLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    webViewEx_.sdkWebView.mWebView.stopLoading();
                }
            }
        });
    }

    /**
     * Clears every cookie in the process-wide CookieManager, not only this view's, and persists
     * the change.
     */
    public void clearCookies() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
                // From API 22, removeAllCookies and flush do the work. Older versions go through
                // CookieSyncManager, which must be created with a context before it can sync.
                if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    PokerLog.i("CoralWebViewControllerQML Log", "Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                } else {
                    PokerLog.i("CoralWebViewControllerQML Log", "Using clearCookies code for API <" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
                    CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(activity_);
                    cookieSyncMngr.startSync();
                    CookieManager cookieManager=CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieSyncMngr.stopSync();
                    cookieSyncMngr.sync();
                }
            }
        });
    }

    /**
     * Clears the ignore flag, as loadUrl does, so the reloaded page's events reach native code.
     */
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {
                    webViewEx_.setShouldIgnoreDelegate(false);
                    webViewEx_.sdkWebView.mWebView.reload();
                }
            }
        });
    }

    /**
     * Runs the script by loading it as a javascript: URL. The result comes back only if the script
     * calls AndroidBridge.receiveValueFromJs, which reports it under requestId.
     */
    public void evaluateJavaScript(final String script, int requestId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {

                    String fullUrlString = "javascript:" + script;

                    // Only one request id is kept. If a second evaluation starts before the first
                    // reply arrives, that reply is reported under the second id, and the second
                    // reply then comes back as -1.
                    webViewEx_.setPendingScriptEvaluateId(requestId);
                    webViewEx_.sdkWebView.loadWebViewWithUrl(fullUrlString);
                }
            }
        });
    }

    /**
     * Returns a bitmap of the WebView's visible area. It returns null if there is no WebView, the
     * view has no size, drawing throws, or the 2000 ms wait runs out.
     */
    public Bitmap getDrawingCache() {
        final Bitmap[] screenshot = new Bitmap[1];

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webViewEx_ != null && webViewEx_.sdkWebView.mWebView != null) {

                        boolean visible = true;

                        // A hidden view does not draw its content, so it is made visible just for
                        // the capture. needReload_ makes the next setVisibility(true) reload the
                        // page.
                        if (webViewEx_.sdkWebView.mWebView.getVisibility() != View.VISIBLE) {
                            needReload_ = true;
                            visible = false;
                            webViewEx_.sdkWebView.mWebView.setVisibility(View.VISIBLE);
                        }

                        // Forcing a measure and layout at the current size makes a view that was
                        // just made visible have valid bounds before it is drawn.
                        int specWidth = View.MeasureSpec.makeMeasureSpec(webViewEx_.sdkWebView.mWebView.getWidth(), View.MeasureSpec.EXACTLY);
                        int specHeight = View.MeasureSpec.makeMeasureSpec(webViewEx_.sdkWebView.mWebView.getHeight(), View.MeasureSpec.EXACTLY);

                        webViewEx_.sdkWebView.mWebView.measure(specWidth, specHeight);
                        webViewEx_.sdkWebView.mWebView.layout(webViewEx_.sdkWebView.mWebView.getLeft(), webViewEx_.sdkWebView.mWebView.getTop(),
                                webViewEx_.sdkWebView.mWebView.getRight(), webViewEx_.sdkWebView.mWebView.getBottom());

                        int width = webViewEx_.sdkWebView.mWebView.getWidth();
                        int height = webViewEx_.sdkWebView.mWebView.getHeight();

                        // The bitmap takes 4 bytes per pixel. A 1080 × 1920 view gives 2,073,600
                        // pixels, or 8,294,400 bytes.
                        if (width > 0 && height > 0) {
                            // Create a bitmap of those bounds and a canvas.
                            Bitmap bitmap = Bitmap.createBitmap(webViewEx_.sdkWebView.mWebView.getWidth(), webViewEx_.sdkWebView.mWebView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);

                            // Draw WebView into that bitmap.
                            canvas.translate(-webViewEx_.sdkWebView.mWebView.getScrollX(), -webViewEx_.sdkWebView.mWebView.getScrollY());
                            webViewEx_.sdkWebView.mWebView.draw(canvas);

                            screenshot[0] = bitmap;

                            PokerLog.i("CoralWebViewControllerQML Log", "screenshot got");
                        }

                        // Only a view that was hidden before the capture is hidden again.
                        // needReload_ stays set for the next setVisibility(true).
                        if (!visible) {
                            webViewEx_.sdkWebView.mWebView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }, 2000);
        // After a timeout, the capture may still finish later on the UI thread, but this call has
        // already returned null.
        PokerLog.i("CoralWebViewControllerQML Log", "screennshot return " + screenshot[0]);
        return screenshot[0];
    }

    /**
     * These are implemented in native code and are called only through the foreground-gated
     * wrappers above. Each takes the WebViewEx handler id.
     */
    private native void onJavaScriptEvaluatedNative(long handlerId, int requestId, String result);
    private native void onFailLoadNative(long handlerId, String url, String error);
    private native void onFinishLoadNative(long handlerId, String url);
    private native void onStartLoadNative(long handlerId, String url);
    private native boolean shouldStartLoadNative(long handlerId, String url);
    private native boolean shouldVerifySslCertificateNative(long handlerId, String url);
    private native void onPostMessageReceivedNative(long handlerId, String message);
    private native void onBlockLoadNative(long handlerId, String url);

}
