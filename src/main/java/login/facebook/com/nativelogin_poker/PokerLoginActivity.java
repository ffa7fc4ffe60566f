/*
 * Runs a native login screen that returns a session to the activity that started it. onCreate
 * reads domain, systemId and branding extras, fetches a promo image config, wires the buttons and
 * builds a Facebook login helper, then refills the fields from saved preferences. A login posts
 * the username and password with Volley to one of two endpoints chosen by systemId. On SUCCESS it
 * saves or clears the remembered credentials and, like the Facebook callbacks, passes the JSON to
 * generateReturnIntent, which sets RESULT_OK with username, sessionToken and playerCode and then
 * finishes. Registration runs in RegistrationActivity, and its result can fill the fields and
 * trigger a login.
 */
package login.facebook.com.nativelogin_poker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import login.facebook.com.nativelogin_poker.fb.FacebookInterface;
import login.facebook.com.nativelogin_poker.login.LoadingOverlay;
import login.facebook.com.nativelogin_poker.login.SecureStorage;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class PokerLoginActivity extends AppCompatActivity implements Serializable {

    public static final int NATIVE_LOGIN_RESULT = 212;


    TextInputLayout txtUsername;
    TextInputLayout txtPassword;
    String systemId;
    String domain;
    Button btnLogin;
    LoadingOverlay loadingOverlay;
    /**
     * Static so RegistrationActivity can start Facebook registration through the instance this
     * screen built; it is not reset, so it stays null or keeps an earlier instance when the
     * Facebook SDK was not initialized.
     */
    public static FacebookInterface facebookInterface;
    /**
     * Passed to FacebookInterface and given every onActivityResult, so the Facebook SDK receives
     * its login results.
     */
    CallbackManager callbackManager;

    /**
     * Keys in this activity's private preferences; the password is kept in the form produced by
     * SecureStorage.seal and turned back with SecureStorage.open in onCreate.
     */
    public static String USERNAME_PREF = "USERNAME_PREF";
    public static String PASSWORD_PREF = "PASSWORD_PREF";


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppEventsLogger.activateApp(this.getApplication());
        callbackManager = CallbackManager.Factory.create();
        // Each extra defaults to an empty string when missing, but getExtras itself must be
        // non-null, so the starter has to pass at least one extra.
        Bundle b = getIntent().getExtras();
        domain = b.getString("domain", "");
        systemId = b.getString("systemId", "");
        String appName = b.getString("appName", "");
        String brandName = b.getString("brandName", "");
        String clientType = b.getString("clientType", "");
        String appsFlyerURL = b.getString("appsFlyerURL", "");
        String lang = b.getString("lang", "");

        loadingOverlay = new LoadingOverlay(this);
        // The config fetch is asynchronous, so the buttons are wired before the image arrives.
        // initButtons must run before the preference refill below because it assigns txtUsername
        // and txtPassword.
        getConfigFromServer(domain, brandName, appName);
        initButtons(appName, brandName, clientType, appsFlyerURL);
        initializeFbInterface(lang, clientType);

        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // Fields are refilled only when both keys exist, which matches submitForm, because it
        // writes or removes the pair together.
        if(sharedPref.contains(USERNAME_PREF) && sharedPref.contains(PASSWORD_PREF)) {
            txtUsername.getEditText().setText(sharedPref.getString(USERNAME_PREF, ""));
            txtPassword.getEditText().setText(SecureStorage.open(sharedPref.getString(PASSWORD_PREF, "")));
        }
    }

    private void initButtons(String appName, String brandName, String clientType, String appsFlyerURL){
        //Boton de iniciar sesion
        btnLogin = findViewById(R.id.btnLogin);
        Button btnRegister = findViewById(R.id.btnRegister);
        RelativeLayout lytLoginWithFB  = findViewById(R.id.lytLoginWithFB);
        CheckBox checkRememberMe  = findViewById(R.id.checkRememberMe);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        TextView txtForgotPassword = findViewById(R.id.txtForgotPassword);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = "";
                if(txtUsername.getEditText() != null) {
                    username = txtUsername.getEditText().getText().toString();
                }

                String password = "";
                if(txtPassword.getEditText() != null) {
                    password = txtPassword.getEditText().getText().toString();
                }

                // Both errors are cleared first so that a field the user has since filled loses
                // its old message.
                txtUsername.setError("");
                txtPassword.setError("");
                // An empty field gets an error and no request is sent. For example, username "ann"
                // with an empty password marks only the password field and returns.
                if(!(username.length() > 0 && password.length() > 0)){
                    if(username.length() == 0  && password.length() == 0) {
                        txtUsername.setError(getString(R.string.error_field));
                        txtPassword.setError(getString(R.string.error_field));
                    }
                    else if(username.length() == 0) {
                        txtUsername.setError(getString(R.string.error_field));
                    }
                    else if(password.length() == 0) {
                        txtPassword.setError(getString(R.string.error_field));
                    }

                    return;
                }
                // checkRememberMe is read at click time, so the box's state when login is tapped
                // decides whether credentials are kept.
                submitForm(username, password, checkRememberMe.isChecked());
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the launch extras (systemId and lang are not among them) and waits for
                // NATIVE_REGISTRATION_RESULT in onActivityResult.
                Intent i = new Intent(PokerLoginActivity.this, RegistrationActivity.class);
                i.putExtra("domain", domain);
                i.putExtra("appName", appName);
                i.putExtra("brandName", brandName);
                i.putExtra("clientType", clientType);
                i.putExtra("appsFlyerURL", appsFlyerURL);
                startActivityForResult(i, RegistrationActivity.NATIVE_REGISTRATION_RESULT);
            }
        });

        lytLoginWithFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static helper built in initializeFbInterface; the overlay shown here is
                // hidden by the generic error callback or stays up until generateReturnIntent
                // finishes the activity.
                facebookInterface.doFbLogin(PokerLoginActivity.this);
                loadingOverlay.show();
            }
        });

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iForgotPwd = new Intent(PokerLoginActivity.this, ForgotPwdActivity.class);
                startActivity(iForgotPwd);
            }
        });

        // Tapping the right-hand drawable toggles password visibility
        txtPassword.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when its raw x lies within the icon's
                    // width of the field's right edge. For example, a right edge of 1000 and an
                    // icon width of 60 accept raw x 940 and above.
                    if(event.getRawX() >= (txtPassword.getEditText().getRight() - txtPassword.getEditText().getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // Toggles between the masked password input type and plain text; any other
                        // input type is treated as plain and becomes masked.
                        if(txtPassword.getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            txtPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        else{
                            txtPassword.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }

                        // Returning true consumes the icon tap so the field does not handle it as
                        // well; other touches fall through to the field's normal handling.
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private void initializeFbInterface(String lang, String clientType){
        // With no initialized Facebook SDK no helper is built, and facebookInterface keeps its
        // previous value.
        if(!FacebookSdk.isInitialized()) {
            return;
        }

        facebookInterface = new FacebookInterface(PokerLoginActivity.this, domain, lang, clientType, PokerLoginActivity.this, callbackManager) {
            @Override
            public void facebookLoginResult(JSONObject jSON) {
                // JSONObject.getString throws when a key such as sessionToken is missing, which
                // routes the reply to the generic error toast.
                try {
                    PokerLoginActivity.this.generateReturnIntent(jSON, false);
                } catch (Exception ignore) {
                    facebookGenericError(jSON);
                }
            }

            @Override
            public void facebookRegisterResult(JSONObject jSON) {
                try {
                    PokerLoginActivity.this.generateReturnIntent(jSON, false);
                } catch (Exception ignore) {
                    facebookGenericError(jSON);
                }
            }

            @Override
            public void facebookGenericError(JSONObject jSON) {
                Toast.makeText(PokerLoginActivity.this, "Error generico de servidor, intente mas tarde.", Toast.LENGTH_SHORT).show();
                loadingOverlay.hide();
            }

            @Override
            public void facebookAcceptTermsResult(JSONObject jSON) {

            }

            @Override
            public void facebookLinkingResult(JSONObject jSON) {

            }
        };
    }

    public void getConfigFromServer(String domain, String brandName, String appName){
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://static." + domain + "/apps/" + brandName + "/wrappers/config/" + appName + "/NativeRegFormConfig.json";

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If any level of data.promotion.assets.img_url is missing, the lookup throws
                    // and the error is only logged, so the offer image's visibility is left
                    // unchanged.
                    String urlImgOffer = response.getJSONObject("data").getJSONObject("promotion").getJSONObject("assets").getString("img_url");

                    ImageView imgOffer = findViewById(R.id.imgOffer);
                    Picasso.get().load(urlImgOffer).into(imgOffer);
                    imgOffer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("LOG", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LOG", error.toString());
            }
        });

        queue.add(jsObjectRequest);
    }

    private void submitForm(final String username, final String password, final boolean isRememberMeChecked) {
        final TextView txtError = findViewById(R.id.txtError);
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "";

        // With no systemId the plain login endpoint is used. With a systemId the temporary-token
        // endpoint is used, and getParams also sends systemId.
        if(TextUtils.isEmpty(systemId)) {
            url = "https://utils." + domain + "/registration/login.php";
        }
        else{
            url = "https://utils." + domain + "/webapi/loginAndGetTemporaryToken.php";
        }

        // Both listeners hide the overlay again: the success listener after parsing, and the error
        // listener on a network failure.
        loadingOverlay.show();

        txtError.setText("");
        txtError.setVisibility(View.GONE);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsResponse = new JSONObject(response);
                    // Only a result of SUCCESS stores credentials and returns. ERROR shows the
                    // login error. Any other value, or no result key, changes nothing apart from
                    // hiding the overlay.
                    if(jsResponse.has("result") && jsResponse.getString("result").equals("SUCCESS")) {
                        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The remember-me choice writes or clears both keys together, keeping the
                        // pair that onCreate checks consistent.
                        if(isRememberMeChecked) {
                            editor.putString(USERNAME_PREF, username);
                            editor.putString(PASSWORD_PREF, SecureStorage.seal(password));
                        }
                        else{
                            editor.remove(USERNAME_PREF);
                            editor.remove(PASSWORD_PREF);
                        }
                        editor.apply();

                        // A missing username, sessionToken or playerCode makes
                        // generateReturnIntent throw, which lands in the catch below.
                        PokerLoginActivity.this.generateReturnIntent(jsResponse, isRememberMeChecked);

                    }
                    else if(jsResponse.has("result") && jsResponse.getString("result").equals("ERROR")) {
                        txtError.setText(getString(R.string.error_can_not_login));
                        txtError.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e("LOG", e.toString());
                    txtError.setText(getString(R.string.error_can_not_login));
                    txtError.setVisibility(View.VISIBLE);
                }

                loadingOverlay.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("LOG", error.toString());
                loadingOverlay.hide();
                txtError.setText(getString(R.string.error_can_not_login));
                txtError.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);

                if(!TextUtils.isEmpty(systemId)) {
                    params.put("systemId", systemId);
                }

                return params;
            }
        };

        queue.add(postRequest);
    }

    /**
     * An ERROR result shows the err message and keeps the screen open. Any other result must carry
     * username, sessionToken and playerCode, or getString throws to the caller. The Facebook
     * callbacks always pass rememberMe as false.
     */
    private void generateReturnIntent(JSONObject jsonResultInfo, boolean rememberMe) throws Exception{
        if(jsonResultInfo.has("result") && jsonResultInfo.getString("result").equals("ERROR")) {
            Toast.makeText(PokerLoginActivity.this, "Error al procesar operacion: " + jsonResultInfo.getString("err"), Toast.LENGTH_LONG).show();
            loadingOverlay.hide();
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("username", jsonResultInfo.getString("username"));
        returnIntent.putExtra("sessionToken", jsonResultInfo.getString("sessionToken"));
        returnIntent.putExtra("playerCode", jsonResultInfo.getString("playerCode"));
        returnIntent.putExtra("rememberMe", rememberMe);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first so its login flow can complete;
        // registration results are handled after that.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RegistrationActivity.NATIVE_REGISTRATION_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // A registration that returned credentials fills both fields and clicks login, so
                // submitForm runs with them and the current remember-me state.
                if(extras.containsKey("username")) {
                    String username = extras.getString("username", "");
                    String password = extras.getString("password", "");
                    txtUsername.getEditText().setText(username);
                    txtPassword.getEditText().setText(password);
                    btnLogin.performClick();
                }
                else {
                    Toast.makeText(PokerLoginActivity.this, "Ocurrió", Toast.LENGTH_LONG).show();
                    loadingOverlay.hide();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel carrying isFbRegister means RegistrationActivity started Facebook
                // sign-up and closed, so the overlay is shown while that result is awaited.
                if(data != null && data.hasExtra("isFbRegister")) {
                    loadingOverlay.show();
                }
            }
        }
    }
}
