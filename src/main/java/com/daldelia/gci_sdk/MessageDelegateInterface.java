/*
 * Bridges a WebView page and native code. The page calls postMessage with JSON; each message is
 * echoed back through nativeHandshake and then dispatched by eventName to tracking, listener
 * callbacks or setup. When the page reports mobileApi:ready, the bridge registers core events
 * through MiddleWare and starts onConversionDataReceived, which rechecks once a second until
 * GCISDK has affiliate data and then passes it to the page. WebView calls are posted to the view's
 * thread because @JavascriptInterface methods are called off the UI thread. Session token and
 * username are static, so the latest values are shared across instances.
 */
package com.daldelia.gci_sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDelegateInterface {

    private Context context;
    /**
     * Created in the constructor and bound to the same WebView; its event list is filled there as
     * well.
     */
    public MiddleWare MW;
    public SdkEventsListener sdkEventsListener;
    private WebView mWebView;
    Application application;
    /**
     * Set on mobileApi:ready; onConversionDataReceived waits for it before injecting affiliate
     * data.
     */
    private boolean isMobileReady = false;

    /**
     * Set once a registration message is handled; nothing here resets it.
     */
    boolean reg = false;

    /**
     * Static, so the last token received is visible to every instance.
     */
    static String sessionToken;
    static String username;

    /** Instantiate this interface and give your WebView/WebKit the ability to call methods **/


    MessageDelegateInterface(Application app, Context c, WebView webV) {
        // The bridge and its MiddleWare share one WebView, and every later injection goes through
        // it.
        context = c;
        sdkEventsListener = null;
        application = app;
        mWebView = webV;
        //set the middleware webview
        MW = new MiddleWare();
        MW.setmWebView(mWebView);
        // Six event names that registerForCoreEvents sends to the page once it is ready.
        // MOBILE_API_READY and USER_SESSION_TOKEN are not in this list, yet postMessage still
        // handles them.
        MW.coreEventsArray = new String[] {
                Events.USER_LOGIN,
                Events.REGISRTATION_SUCCESS,
                Events.DEPOSIT_SUCCESS,
                Events.PAGE_RENDERED,
                Events.CORAL_PAGES_POPUP_CLOSE,
                Events.CORAL_PAGES_CLOSE
        };
    }

    /**
     * Holds the user name from the latest login or registration message.
     */
    String userName;

    /** Receives a JSON message posted from the page's JavaScript. **/
    @JavascriptInterface

    public void postMessage(String message) {
        //JavaScript to handshake
        this.nativeHandshake(message);
        LogManager.logMessage(message);

        // Invalid JSON or a missing eventName string ends in the catch and is ignored after the
        // stack trace. Unknown event names fall through the switch silently.
        try {
            final JSONObject jsonMessage = new JSONObject(message);
            final String message_eventName = jsonMessage.getString("eventName");

            switch (message_eventName) {
                case Events.MOBILE_API_READY:
                    // Both steps only queue work on the WebView or main thread, so this case
                    // returns at once.
                    MW.registerForCoreEvents();
                    // Set before onConversionDataReceived runs so that its first check can pass.
                    isMobileReady = true;
                    onConversionDataReceived();
                    break;
                case Events.PAGE_RENDERED:
                    // Expects data.title; if it is missing, a JSONException is thrown and no page
                    // change is tracked.
                    JSONObject datapgr = jsonMessage.getJSONObject("data");
                    String pgrTitle = datapgr.getString("title");
                    //track page change
                    Tracking.getInstance(context).trackPageChange(pgrTitle);
                    break;
                case Events.USER_LOGIN:
                    JSONObject dataLG = jsonMessage.getJSONObject("data");
                    // Stored in the instance field userName, not in the static username used for
                    // session tokens.
                    userName = dataLG.getString("userName");
                    String playerCode = dataLG.getString("playerCode");
                    //track login
                    Tracking.getInstance(context).trackLogin(userName, playerCode);
                    break;
                case Events.REGISRTATION_SUCCESS:
                    JSONObject data = jsonMessage.getJSONObject("data");
                    userName = data.getString("userName");
                    String playerCode2 = data.getString("playerCode");
                    //track registration
                    Tracking.getInstance(context).trackRegistration(userName, playerCode2);
                    reg = true;
                    break;
                case Events.DEPOSIT_SUCCESS:
                    JSONObject deposit = jsonMessage.getJSONObject("data");
                    // The raw data object is passed on; Tracking checks and parses amount itself.
                    Tracking.getInstance(context).trackDeposit(deposit);
                    break;
                case Events.CORAL_PAGES_POPUP_CLOSE:
                    // Listener callbacks run on the bridge thread, not the main thread.
                    if(sdkEventsListener != null){
                        sdkEventsListener.onEventPopUpClose();
                    }
                    break;
                case Events.CORAL_PAGES_CLOSE:
                    if(sdkEventsListener != null){
                        sdkEventsListener.onEventPagesClose();
                    }
                    break;
                case Events.USER_SESSION_TOKEN:
                    JSONObject dataToken = jsonMessage.getJSONObject("data");
                    // The static fields are updated before the listener is told, so they hold the
                    // token even when no listener is set.
                    username = dataToken.getString("userName");
                    sessionToken = dataToken.getString("sessionToken");
                    if(sdkEventsListener != null){
                        sdkEventsListener.onEventUserSessionToken(username, sessionToken);
                    }
                    break;
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * First called from postMessage on mobileApi:ready, then reschedules itself until both
     * conditions hold. Each chain injects the data once and then stops.
     */
    private void onConversionDataReceived() {
        if (isMobileReady && GCISDK.getInstance().getAffiliateJSON() != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String affiliateJSON = GCISDK.getInstance().getAffiliateJSON().replace("%", "\\u0025");
                    // Example: an affiliate object {advertiser:"a",...} becomes
                    // javascript:window.mobileApiInstance.setAffiliateData({advertiser:"a",...}).
                    mWebView.loadUrl(String.format("javascript:%s.setAffiliateData(%s)", Configuration.MOBILE_API_INSTANCE, affiliateJSON));
                }
            });
        } else {
            // retry every second until the page is ready and attribution data has arrived
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The new thread only posts to the main looper, so each recheck runs on the
                    // main thread after a 1000 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onConversionDataReceived();
                        }
                    }, 1000);
                }
            }).start();
        }
    }



    /**
     * Only one listener is held; a later call replaces it, and null turns the callbacks off.
     */
    public void setEventsListener(SdkEventsListener listener)
    {
        this.sdkEventsListener = listener;
    }

    /**
     * Re-serialises the message through JSONObject, so the page gets normalised JSON rather than
     * the raw text. Invalid JSON returns before anything is posted.
     */
    public void nativeHandshake (final String msg) {
        final String payload;
        try {
            // Uses the same % escaping as the affiliate data, for the same loadUrl reason.
            payload = new JSONObject(msg).toString().replace("%", "\\u0025");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mWebView.post(new Runnable()
        {
            @Override
            public void run()
            {
                    // The payload is inserted as a JavaScript object literal, not a quoted string,
                    // so the page receives an object.
                    mWebView.loadUrl("javascript:window.mobileApiInstance.nativeHandshake("+payload+")");
                    // Logs only the shape of the call, not the payload, and ignores the debug
                    // flag.
                    Log.v("nativeHS", "javascript:window.mobileApiInstance.nativeHandshake(...)");
            }
        });



    }
}
