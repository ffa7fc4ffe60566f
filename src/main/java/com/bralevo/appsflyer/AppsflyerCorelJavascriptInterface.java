/*
 * Reuses every JavaScript-facing method of the base bridge and changes only the namespace the
 * bridge reports, to CoralAndroid.
 */
package com.bralevo.appsflyer;

import android.content.Context;

public class AppsflyerCorelJavascriptInterface extends AppsflyerJavascriptInterface{
	
	public AppsflyerCorelJavascriptInterface(Context cont) {
		super(cont);
	}
	
	@Override
	public String getNamespace() {
		return "CoralAndroid";
	}
}
