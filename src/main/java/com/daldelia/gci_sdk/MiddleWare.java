/*
 * Sends native-to-page calls through one WebView. registerForCoreEvents asks the page's event
 * manager to forward each name in coreEventsArray. setmWebView and coreEventsArray must both be
 * set before any other call.
 */
package com.daldelia.gci_sdk;

import android.webkit.WebView;

public class MiddleWare {

    private WebView mWebView;

    //core events to register for
    public String[] coreEventsArray;

    public void setmWebView(WebView wv){
        mWebView = wv;
    }

    public void confirmMessage(){
        // Unlike registerForCoreEvent, this calls loadUrl directly, so the caller must already be
        // on the WebView's thread.
        mWebView.loadUrl("javascript:window.mobileApiInstance.gotMessageConfirm()");
    }

    public void registerForCoreEvents()
    {
        for(String event: coreEventsArray){
            registerForCoreEvent(event);
        }
    }

    private void registerForCoreEvent(final String event)
    {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                // Example: USER_LOGIN gives
                // javascript:window.mobileApiInstance.eventManager.registerForCoreEvent('user:login').
                mWebView.loadUrl(String.format("javascript:%s.registerForCoreEvent('%s')", Configuration.EVENT_MANAGER, event));
            }
        });
    }

}
