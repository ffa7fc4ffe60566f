package login.facebook.com.nativelogin_poker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.PokerActivity;
import com.bralevo.nativelogin.NativeLoginAndroidModule;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import qtstandin.QtHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native login from Qt, the login screen's rules, Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        QtHost.reset();
        server = new AccountServer().start(443);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static PokerActivity launchApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
    }

    /** Qt asks for the native login; Android starts the screen it asked for. */
    static PokerLoginActivity showLoginView(PokerActivity poker) {
        new NativeLoginAndroidModule(poker, 7).showLoginView();
        ShadowActivity.IntentForResult started = shadowOf(poker).getNextStartedActivityForResult();
        assertEquals(PokerLoginActivity.NATIVE_LOGIN_RESULT, started.requestCode);
        return Robolectric.buildActivity(PokerLoginActivity.class, started.intent).setup().get();
    }

    /** Runs the main looper (Volley, AsyncTask and Picasso answers) until the condition holds. */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** The activity's loading overlay is up. */
    static boolean spinning(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top.getClass() == FrameLayout.class && top.isShown();
    }

    static String error(TextInputLayout layout) {
        return layout.getError() == null ? "" : layout.getError().toString();
    }

    static void logIn(PokerLoginActivity login, String username, String password) {
        login.txtUsername.getEditText().setText(username);
        login.txtPassword.getEditText().setText(password);
        login.btnLogin.performClick();
    }

    /**
     * Stands in for Facebook's sign-in screen that the SDK started: the user signs in and it answers as
     * FacebookActivity does, with a LoginClient.Result (package-private, so written as its parcel) holding the token.
     */
    static void facebookSignsIn(PokerLoginActivity login, String token) {
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Parcel result = Parcel.obtain();
        result.writeString("com.facebook.login.LoginClient$Result");
        result.writeString("SUCCESS");
        result.writeParcelable(new AccessToken(token, FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("public_profile", "email"), null, null, null, null, null, null), 0);
        result.writeString(null);
        result.writeString(null);
        result.writeParcelable(started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), 0);
        result.writeInt(-1);
        result.writeInt(-1);
        result.setDataPosition(0);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.readParcelable(AccessToken.class.getClassLoader()));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void loginFromQtReachesNativeLoginResult() {
        PokerActivity poker = launchApp();
        PokerLoginActivity login = showLoginView(poker);
        assertEquals(login.getColor(R.color.green_btn), login.btnLogin.getBackgroundTintList().getDefaultColor());

        logIn(login, "jugador1", "Secreta123");
        idleUntil(login::isFinishing);
        shadowOf(poker).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        Map<String, String> account = server.account("jugador1");
        assertArrayEquals(new Object[] {"jugador1", account.get("sessionToken"), account.get("playerCode")},
                QtHost.last("onNativeLoginResult"));
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        PokerLoginActivity login = showLoginView(launchApp());
        String required = login.getString(R.string.error_field);
        String[][] cases = {{"", "", required, required}, {"", "Secreta123", required, ""}, {"jugador1", "", "", required}};

        for (String[] c : cases) {
            logIn(login, c[0], c[1]);
            assertEquals(c[2], error(login.txtUsername));
            assertEquals(c[3], error(login.txtPassword));
            assertFalse(spinning(login));
        }
    }

    @Test
    public void wrongPasswordShowsCanNotLogin() {
        PokerLoginActivity login = showLoginView(launchApp());
        TextView txtError = login.findViewById(R.id.txtError);

        logIn(login, "jugador1", "Secreta124");
        idleUntil(txtError::isShown);

        assertEquals(login.getString(R.string.error_can_not_login), txtError.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeStoresPrefillsAndClearsWhenUnticked() {
        PokerActivity poker = launchApp();
        PokerLoginActivity login = showLoginView(poker);
        login.<View>findViewById(R.id.checkRememberMe).performClick();
        logIn(login, "jugador1", "Secreta123");
        idleUntil(login::isFinishing);
        SharedPreferences prefs = login.getPreferences(Context.MODE_PRIVATE);
        assertFalse(prefs.getString(PokerLoginActivity.PASSWORD_PREF, "").contains("Secreta123"));

        PokerLoginActivity again = showLoginView(poker);
        assertEquals("jugador1", again.txtUsername.getEditText().getText().toString());
        assertEquals("Secreta123", again.txtPassword.getEditText().getText().toString());
        again.btnLogin.performClick();
        idleUntil(again::isFinishing);

        PokerLoginActivity third = showLoginView(poker);
        assertEquals("", third.txtUsername.getEditText().getText().toString());
        assertEquals("", third.txtPassword.getEditText().getText().toString());

        // a password remembered before it was sealed is still read
        prefs.edit().putString(PokerLoginActivity.USERNAME_PREF, "jugador1").putString(PokerLoginActivity.PASSWORD_PREF, "Secreta123").apply();
        assertEquals("Secreta123", showLoginView(poker).txtPassword.getEditText().getText().toString());
    }

    @Test
    public void promoImageFromConfigShows() {
        PokerLoginActivity login = showLoginView(launchApp());
        ImageView imgOffer = login.findViewById(R.id.imgOffer);

        idleUntil(() -> imgOffer.getDrawable() instanceof BitmapDrawable);

        assertEquals(View.VISIBLE, imgOffer.getVisibility());
        assertEquals(320, ((BitmapDrawable) imgOffer.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        PokerLoginActivity login = showLoginView(launchApp());

        login.findViewById(R.id.txtForgotPassword).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        ForgotPwdActivity page = Robolectric.buildActivity(ForgotPwdActivity.class, started).setup().get();

        assertEquals("https://www.sportsbook.example/mas/recuperar-contrasena/?content-only=1",
                shadowOf(page.<android.webkit.WebView>findViewById(R.id.wvForgotPwd)).getLastLoadedUrl());
    }

    @Test
    public void passwordEyeTogglesVisibility() {
        EditText password = showLoginView(launchApp()).txtPassword.getEditText();
        int eye = password.getRight() - 1;
        int[][] touches = {{eye, InputType.TYPE_CLASS_TEXT}, {0, InputType.TYPE_CLASS_TEXT},
                {eye, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD}};

        for (int[] touch : touches) {
            long now = SystemClock.uptimeMillis();
            password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, touch[0], 5, 0));
            assertEquals(touch[1], password.getInputType());
        }
    }

    @Test
    public void facebookLoginReachesItsResult() {
        PokerLoginActivity login = showLoginView(launchApp());

        login.findViewById(R.id.lytLoginWithFB).performClick();
        facebookSignsIn(login, "fb-token-sin-cuenta");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error al procesar operacion: No hay ninguna cuenta vinculada a este usuario de Facebook",
                ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.lytLoginWithFB).performClick();
        facebookSignsIn(login, "fb-token-jugador1");
        idleUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("jugador1", shadowOf(login).getResultIntent().getStringExtra("username"));
        assertEquals(server.account("jugador1").get("sessionToken"), shadowOf(login).getResultIntent().getStringExtra("sessionToken"));
    }
}
