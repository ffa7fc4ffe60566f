/*
 * Presents the registration choices and hands the outcome back to PokerLoginActivity through
 * setResult. Choosing the normal form hides the options and asks RegistrationForm to load its
 * config. Choosing Facebook starts registration through PokerLoginActivity's static helper and
 * closes with a cancel marked isFbRegister. The login button closes with a plain cancel. fakeLogin
 * returns a username and password with RESULT_OK, which the login screen uses to log in, and
 * showError shows a toast.
 */
package login.facebook.com.nativelogin_poker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.CookieHandler;
import java.net.CookieManager;

import login.facebook.com.nativelogin_poker.register.RegistrationForm;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * The request code PokerLoginActivity passes to startActivityForResult and checks in
     * onActivityResult.
     */
    public static final int NATIVE_REGISTRATION_RESULT = 646;

    private RegistrationForm registrationForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Installs a process-wide default cookie store for java.net connections, replacing any
        // earlier default each time this screen is created.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        Bundle bundle = getIntent().getExtras();

        Button btnLogin = findViewById(R.id.btnLogin);
        final RelativeLayout lytRegisterOptions = findViewById(R.id.lytRegisterOptions);
        final RelativeLayout lytRegisterNormal = findViewById(R.id.lytRegisterNormal);
        RelativeLayout lytRegisterWithFB = findViewById(R.id.lytRegisterWithFB);

        String domain = bundle.getString("domain", "");
        String appName = bundle.getString("appName", "");
        String brandName = bundle.getString("brandName", "");
        String clientType = bundle.getString("clientType", "");
        String appsFlyerURL = bundle.getString("appsFlyerURL", "");

        registrationForm = new RegistrationForm(this, domain, brandName, appName, clientType, appsFlyerURL, getSupportFragmentManager());

        lytRegisterNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lytRegisterOptions.setVisibility(View.GONE);
                registrationForm.getConfigFromServer();
            }
        });

        lytRegisterWithFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is static on PokerLoginActivity and is set there only when the
                // Facebook SDK was initialized.
                PokerLoginActivity.facebookInterface.doFbRegistration(RegistrationActivity.this);

                Intent intent = new Intent();
                intent.putExtra("isFbRegister", true);
                // The isFbRegister extra tells the login screen to show its loading overlay while
                // the Facebook flow runs.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    public void fakeLogin(String username, String password){
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showError(){
        showError("");
    }

    public void showError(String error){
        // An empty message, including the one passed by the no-argument overload, falls back to a
        // generic registration error text.
        if(error.length() == 0) {
            error = "Hubo un error al registrarse, intente más tarde.";
        }

        Toast.makeText(RegistrationActivity.this, error, Toast.LENGTH_SHORT).show();
    }
}
