/*
 * Shows the password recovery page in a WebView from activity_forgot_pwd, loading one fixed URL
 * when the activity is created.
 */
package login.facebook.com.nativelogin_poker;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ForgotPwdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);

        WebView wv = findViewById(R.id.wvForgotPwd);
        wv.loadUrl("https://www.sportsbook.example/mas/recuperar-contrasena/?content-only=1");
    }
}
