/*
 * Connects native code to a login Activity. The constructor registers the module with the hosting
 * PokerActivity under its view ID, showLoginView launches the login screen for a result, and
 * onListenerResult passes the returned credentials to native code. Registration and removal are
 * posted to the UI thread, so they take effect after the constructor or onDestroy has returned.
 * Calling onDestroy removes the listener registered for the view ID.
 */
package com.bralevo.nativelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bralevo.IPokerBaseResultListener;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import login.facebook.com.nativelogin_poker.PokerLoginActivity;

public class NativeLoginAndroidModule implements IPokerBaseResultListener {

    /**
     * The constructor casts the given Activity, so anything other than a PokerActivity throws
     * ClassCastException.
     */
    private final PokerActivity m_pActivity;
    private final long m_viewId;
    /**
     * Holds this so the anonymous Runnable can register the module itself, not the Runnable, as
     * the listener.
     */
    private final IPokerBaseResultListener m_pSelf;

    private static final String CLASSNAME = "NativeLoginAndroidModule";

    public NativeLoginAndroidModule(Activity activity, long viewId) {
        PokerLog.i(CLASSNAME, "[BRAND][ANDROID] (JAVA) NativeLoginAndroidModule::NativeLoginAndroidModule()");
        m_pActivity = (PokerActivity) activity;
        m_viewId = viewId;

        m_pSelf = this;
        m_pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keyed by m_viewId, the same key onDestroy removes.
                m_pActivity.addListener(m_viewId, m_pSelf);
            }
        });

    }

    public void onDestroy() {
        m_pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_pActivity.removeListener(m_viewId);
            }
        });
    }

    public void showLoginView() {
        PokerLog.i(CLASSNAME, "[BRAND][ANDROID] (JAVA) NativeLoginAndroidModule::showLoginView()");

        m_pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every extra is a fixed literal, so nothing passed in from native code changes
                // what the login screen receives.
                Intent nativeLoginIntent = new Intent(m_pActivity, PokerLoginActivity.class);
                nativeLoginIntent.putExtra("domain", "brand.example");
                nativeLoginIntent.putExtra("appName", "sports");
                nativeLoginIntent.putExtra("brandName", "brand");
                nativeLoginIntent.putExtra("systemId", "18");
                // This is the clientType for SPORTSBOOK
                nativeLoginIntent.putExtra("clientType", "sportsbook");
                nativeLoginIntent.putExtra("lang", "es");
                // This is Appsflyers URL string path
                nativeLoginIntent.putExtra("appsFlyerURL", "https://online.brand.example/promoRedirect?member=partner&campaign=DEFAULT&channel=DEFAULT&tab=MOBSPIOS&zone=55402473&lp=56307928&var1=CS_296086_1105_App&var8=TestIos&var6=(null)&var10=1535977925959-2316413");

                // onListenerResult matches this request code to pick out the login result.
                m_pActivity.startActivityForResult(nativeLoginIntent, PokerLoginActivity.NATIVE_LOGIN_RESULT);
            }
        });
    }

    @Override
    public void onListenerResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PokerLoginActivity.NATIVE_LOGIN_RESULT:
                PokerLog.i(CLASSNAME, "[BRAND][ANDROID] (JAVA) NativeLoginAndroidModule::onResult NATIVE_LOGIN_RESULT, result OK: " + (resultCode == Activity.RESULT_OK ? "Yes" : "NO"));
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // Missing extras become empty strings, so the native call always gets three
                    // non-null strings.
                    String username = bundle.getString("username", "");
                    String sessionToken = bundle.getString("sessionToken", "");
                    String playerCode = bundle.getString("playerCode", "");
                    onNativeLoginResult(username, sessionToken, playerCode);
                }
                break;
        }
        PokerLog.i(CLASSNAME, "[BRAND][ANDROID] (JAVA) NativeLoginAndroidModule::onResult Unhandled requestCode: " + requestCode);
    }

    public static native void onNativeLoginResult(String username, String sessionToken, String playerCode);
}
