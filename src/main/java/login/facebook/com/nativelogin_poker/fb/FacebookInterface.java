package login.facebook.com.nativelogin_poker.fb;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook sign-in for the login and registration screens: signs in with the Facebook SDK, sends the
 * access token to the app's server (facebookLogin.php, action "login" or "register") and hands the
 * server's JSON answer to the callbacks.
 */
public abstract class FacebookInterface {
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_REGISTER = "register";

    private Context ctx;
    private String domain;
    private String lang;
    private String clientType;
    private Activity loginActivity;
    private CallbackManager callbackManager;

    public FacebookInterface(Context ctx, String domain, String lang, String clientType, Activity loginActivity, CallbackManager callbackManager) {
        this.ctx = ctx;
        this.domain = domain;
        this.lang = lang;
        this.clientType = clientType;
        this.loginActivity = loginActivity;
        this.callbackManager = callbackManager;
    }

    public abstract void facebookLoginResult(JSONObject jSON);

    public abstract void facebookRegisterResult(JSONObject jSON);

    public abstract void facebookGenericError(JSONObject jSON);

    public abstract void facebookAcceptTermsResult(JSONObject jSON);

    public abstract void facebookLinkingResult(JSONObject jSON);

    public void doFbLogin(Activity activity) {
        signIn(ACTION_LOGIN);
    }

    public void doFbRegistration(Activity activity) {
        signIn(ACTION_REGISTER);
    }

    // The sign-in always starts from the login screen: its onActivityResult feeds the CallbackManager,
    // while the registration screen finishes as soon as it asks for it.
    private void signIn(final String action) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendTokenToServer(loginResult.getAccessToken().getToken(), action);
            }

            @Override
            public void onCancel() {
                facebookGenericError(errorJSON("cancelled"));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("LOG", error.toString());
                facebookGenericError(errorJSON(error.toString()));
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(loginActivity, Arrays.asList("public_profile", "email"));
    }

    private void sendTokenToServer(final String accessToken, final String action) {
        RequestQueue queue = Volley.newRequestQueue(ctx);
        String url = "https://utils." + domain + "/registration/facebookLogin.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsResponse;
                try {
                    jsResponse = new JSONObject(response);
                } catch (Exception e) {
                    Log.e("LOG", e.toString());
                    facebookGenericError(errorJSON(e.toString()));
                    return;
                }

                String result = jsResponse.optString("result");
                if (result.equals("ACCEPT_TERMS")) {
                    facebookAcceptTermsResult(jsResponse);
                } else if (result.equals("LINK_ACCOUNT")) {
                    facebookLinkingResult(jsResponse);
                } else if (action.equals(ACTION_REGISTER)) {
                    facebookRegisterResult(jsResponse);
                } else {
                    facebookLoginResult(jsResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LOG", error.toString());
                facebookGenericError(errorJSON(error.toString()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("accessToken", accessToken);
                params.put("action", action);
                params.put("lang", lang);
                params.put("clientType", clientType);

                return params;
            }
        };

        queue.add(postRequest);
    }

    private static JSONObject errorJSON(String err) {
        JSONObject jSON = new JSONObject();
        try {
            jSON.put("result", "ERROR");
            jSON.put("err", err);
        } catch (Exception ignore) {
        }

        return jSON;
    }
}
