package com.daldelia.gci_sdk;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SdkWebView
{
    public WebView mWebView;
    // The page's message delegate, where the SDK's caller sets its SdkEventsListener.
    public MessageDelegateInterface messageDelegate;

    public SdkWebView(Application application, Activity activity)
    {
        CustomRelativeLayout layout = new CustomRelativeLayout(activity);
        mWebView = layout.getTheWebView();
        // The page sends its messages with window.MessageDelegate.postMessage(json).
        messageDelegate = new MessageDelegateInterface(application, activity, mWebView);
        mWebView.addJavascriptInterface(messageDelegate, "MessageDelegate");
    }

    public void loadWebViewWithUrl(String url)
    {
        mWebView.loadUrl(url);
    }

    public static class SdkWebViewClient extends WebViewClient
    {
    }
}
