/*
 * Handles fingerprint login. Credentials are passed through SecureStorage.seal and Base64 and
 * saved in private preferences. After a successful biometric prompt they are read back, reversed
 * through Base64 and SecureStorage.open, and handed to native code. A single BiometricPrompt is
 * built in the constructor with a single-thread executor, so its callbacks run on that worker
 * thread, while RequestBiometricAuthentication builds the prompt text and shows it on the UI
 * thread. Failures go to a separate native method, and the count of rejected fingerprints is reset
 * on each request.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.bralevo.PokerLog;

import login.facebook.com.nativelogin_poker.login.SecureStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidBiometricAuth{
    private final FragmentActivity m_activity;
    private final BiometricPrompt m_biometricPrompt;
    private final SharedPreferences m_credentialsPreferences;
    /**
     * Counts rejected fingerprints since the last RequestBiometricAuthentication; only the third
     * one reports a failure to native code.
     */
    private int m_iFingerprintAttemps = 0;

    public AndroidBiometricAuth(Activity activity) {
        // BiometricPrompt needs a FragmentActivity host, so any other Activity type throws
        // ClassCastException here.
        m_activity = (FragmentActivity) activity;
        m_credentialsPreferences = m_activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);



        // Callbacks run on this worker thread, so the attempt counter is incremented there while
        // RequestBiometricAuthentication resets it on the calling thread.
        ExecutorService newExecutor = Executors.newSingleThreadExecutor();
        m_biometricPrompt = new BiometricPrompt(m_activity, newExecutor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        PokerLog.v("===== Android Biometric: ", "onAuthenticationError: " + errorCode);

                        // The negative button, a user cancel and having no enrolled biometrics
                        // only log; every other error code reports a failed authentication to
                        // native code.
                        if(errorCode == androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON){
                            PokerLog.i("===== Android Biometric: ", "onNegativeButtonClicked");
                        }
                        else if(errorCode == androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED){
                            PokerLog.i("===== Android Biometric: ", "onUserCancelled");
                        }
                        else if(errorCode == androidx.biometric.BiometricPrompt.ERROR_NO_BIOMETRICS){
                            PokerLog.i("===== Android Biometric: ", "onErrorNoBiometrics");
                        }
                        else{
                            PokerLog.i("===== Android Biometric: ", "onAuthenticationError common");
                            cppOnProcessFailedBiometricAuthentication();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        PokerLog.i("===== Android Biometric: ", "onAuthenticationSucceeded");
                        try {
                            // A missing entry falls back to an empty string, and the result of
                            // SecureStorage.open decides the outcome: non-empty text goes to
                            // native code, while empty text or any exception reports a failure.
                            String credential = m_credentialsPreferences.getString("credentials", "");
                            // Undoes SaveCredentialsToSecureStorage in reverse order: Base64
                            // decoding first, then SecureStorage.open on the UTF-8 text.
                            byte[] decoded = Base64.decode(credential.getBytes("UTF-8"),Base64.DEFAULT);
                            String decoded_credentials = SecureStorage.open(new String(decoded, "UTF-8"));
                            if(decoded_credentials.length() > 0){
                                cppOnProcessBiometricAuthentication(decoded_credentials);
                            }
                            else{
                                cppOnProcessFailedBiometricAuthentication();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            cppOnProcessFailedBiometricAuthentication();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed");
                        m_iFingerprintAttemps += 1;
                        // The test is equality, not >=, so failure is reported once per request:
                        // attempts 1 and 2 do nothing, attempt 3 reports, and attempts 4 and later
                        // do nothing until the counter is reset.
                        if(m_iFingerprintAttemps == 3){
                            PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed 3 attempts");
                            cppOnProcessFailedBiometricAuthentication();
                        }
                    }
                });
    }

    /**
     * Returns false below API 23 (M), and otherwise whether the device declares the fingerprint
     * feature, without checking whether any fingerprint is enrolled; any exception yields false.
     */
    public boolean GetDeviceBiometricEnabled(){
        boolean ret = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return ret;

	    // Lets check that we have support
            ret = m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores the Base64 form of the UTF-8 bytes of SecureStorage.seal(credentials) under the
     * credentials key, replacing any earlier value. It returns true once the asynchronous apply is
     * queued and false if sealing or encoding throws.
     */
    public boolean SaveCredentialsToSecureStorage(String credentials){
        boolean bRet = false;

        try {
            SharedPreferences.Editor editor = m_credentialsPreferences.edit();
            String enc_credentials = Base64.encodeToString(SecureStorage.seal(credentials).getBytes("UTF-8"),Base64.DEFAULT);

            editor.putString("credentials", enc_credentials);

            editor.apply();
            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    public void RequestBiometricAuthentication() {
        PokerLog.i("===== Android Biometric: ", "Request biometric");

        // Reset before the prompt is posted so each request gets its own count toward the
        // third-failure report.
        m_iFingerprintAttemps = 0;



        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PokerLog.i("===== Android Biometric: ", "Request biometric on UiThread");
                Resources res = m_activity.getResources();
                // Both strings are looked up by resource name at run time; a missing name gives
                // identifier 0, and getString then throws on the UI thread.
                String biometricTitle = res.getString(res.getIdentifier("biometric_title", "string", m_activity.getPackageName()));
                String negative_btn_message = res.getString(res.getIdentifier("biometric_negative_button", "string", m_activity.getPackageName()));

                // When the user presses this negative button, the result arrives as
                // ERROR_NEGATIVE_BUTTON in onAuthenticationError, which only logs it.
                final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(biometricTitle)
                        .setSubtitle("")
                        .setDescription("")
                        .setNegativeButtonText(negative_btn_message)
                        .build();
                if(m_biometricPrompt != null) {
                    m_biometricPrompt.authenticate(promptInfo);
                }
            }
        });
    }

    /**
     * Unlike the request, this runs directly on the caller's thread rather than being posted to
     * the UI thread.
     */
    public void CancelBiometricAuthentication() {
        PokerLog.i("===== Android Biometric: ", "Cancel biometric");

        if(m_biometricPrompt != null) {
            m_biometricPrompt.cancelAuthentication();
        }
    }

    private native void cppOnProcessBiometricAuthentication(String credentials);
    private native void cppOnProcessFailedBiometricAuthentication();
}
