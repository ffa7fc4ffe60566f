/*
 * Exposes methods that page JavaScript can call through the Android WebView bridge, and turns the
 * registration, first-deposit and login calls into analytics events sent through AppsflyerManager.
 * Each of these calls builds a fresh parameter map and logs it before sending. The login path also
 * sets the customer user ID first and keeps the ID in IMSUserId. getNamespace supplies the bridge
 * name, which subclasses override.
 */
package com.bralevo.appsflyer;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bralevo.PokerLog;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerJavascriptInterface {
	
	private static final String       TAG      = "AppsflyerJavascriptInterface";
	
	private Context cont;
	/**
	 * Last user ID pushed by the page; it stays null until pushUserID is called and is overwritten
	 * by each later call.
	 */
	public String IMSUserId = null;
	
	static public native void registerUser(String registerUserId);
	
	public AppsflyerJavascriptInterface(Context cont) {
		this.cont = cont;
	}
	
	public String getNamespace() {
		return "JSFrame";
	}
	
	@JavascriptInterface
	public void trackNewUser(String registerUserId){
		sendRegisterUserId(registerUserId);
	}

	@JavascriptInterface
	public void showAndroidToast(String toast) {
		Toast.makeText(this.cont, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void trackFirstDeposit(String fiatAmount, String currencyCode, String transactionID) {

		// Only the amount and currency are forwarded, as the af_revenue and af_currency parameters
		// of an af_purchase event.
		sendDeposit(fiatAmount, currencyCode);
	}
	
	@JavascriptInterface
	public void pushUserID(String userId) {

		IMSUserId = userId;
		sendLoginUserId(userId);
	}

	private void sendLoginUserId(String userID){
		PokerLog.d(TAG, "[" + TAG + "]" + "sendLoginUserId: " + userID);
		// The customer ID is handed to the SDK before the af_login event is tracked, and the same
		// ID also goes into the event as IMSPlayerID.
		AppsflyerManager.setCustomerUserId(userID);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IMSPlayerID", userID);
		AppsflyerManager.trackEvent("af_login", param);
	}
	private void sendDeposit(String revenue, String currency){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("af_revenue", revenue);
		param.put("af_currency", currency);
		PokerLog.d(TAG, "[" + TAG + "]" + "sendDeposit: " + param.toString());
		AppsflyerManager.trackEvent("af_purchase", param);
	}
	private void sendRegisterUserId(String userID){
		PokerLog.d(TAG, "[" + TAG + "]" + "sendRegisterUserId: " + userID);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("IMSPlayerID", userID);
		AppsflyerManager.trackEvent("af_complete_registration", param);
	}
}
