/*
 * Builds a RelativeLayout that holds a single WebView sized to fill it. The WebView is created
 * once in the constructor and handed out by getTheWebView.
 */
package com.daldelia.gci_sdk;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout
{
    private WebView mWebView;

    public CustomRelativeLayout(Context context)
    {
        super(context);
        //set the webView
        mWebView = new WebView(context);
        mWebView.setId(200);
        mWebView.setScrollContainer(false);
        LayoutParams relativeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mWebView.setLayoutParams(relativeParams);
        // Added as the layout's only child; getTheWebView returns this same instance on every
        // call.
        this.addView(mWebView);

    }

    public WebView getTheWebView(){
        return mWebView;
    }
}
