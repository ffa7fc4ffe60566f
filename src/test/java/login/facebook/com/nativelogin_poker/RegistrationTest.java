package login.facebook.com.nativelogin_poker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import accountserver.AccountServer;
import qtstandin.QtHost;

import static login.facebook.com.nativelogin_poker.LoginTest.facebookSignsIn;
import static login.facebook.com.nativelogin_poker.LoginTest.idleUntil;
import static login.facebook.com.nativelogin_poker.LoginTest.launchApp;
import static login.facebook.com.nativelogin_poker.LoginTest.showLoginView;
import static login.facebook.com.nativelogin_poker.LoginTest.spinning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration from the login screen, its config-built form, rules and Facebook registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private AccountServer server;
    private PokerLoginActivity login;
    private Intent registrationIntent;
    private ActivityController<RegistrationActivity> regController;
    private RegistrationActivity reg;

    @Before
    public void setUp() throws Exception {
        QtHost.reset();
        server = new AccountServer().start(443);
        login = showLoginView(launchApp());
        login.findViewById(R.id.btnRegister).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.NATIVE_REGISTRATION_RESULT, started.requestCode);
        registrationIntent = started.intent;
        regController = Robolectric.buildActivity(RegistrationActivity.class, registrationIntent).setup();
        reg = regController.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ViewGroup step(int step) {
        return (ViewGroup) reg.<ViewGroup>findViewById(R.id.lytStepsContainer).getChildAt(step);
    }

    private <T extends View> T field(int step, String tag) {
        return step(step).findViewWithTag(tag);
    }

    private String error(int step, String tag) {
        return LoginTest.error((TextInputLayout) field(step, tag).getParent().getParent());
    }

    private void openForm() {
        reg.findViewById(R.id.lytRegisterNormal).performClick();
        idleUntil(() -> reg.<ViewGroup>findViewById(R.id.lytStepsContainer).getChildCount() == 3);
    }

    /** Types the values into the step's fields (tag, value, ...), taps its button and waits for the checks. */
    private void fillAndGo(int step, String... tagsAndValues) {
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            this.<EditText>field(step, tagsAndValues[i]).setText(tagsAndValues[i + 1]);
        }
        field(step, step == 2 ? "submit" : "next").performClick();
        idleUntil(() -> !spinning(reg));
    }

    private void fillForm(String username) {
        openForm();
        fillAndGo(0, "username", username, "password", "secreta1");
        fillAndGo(1, "email", username + "@correo.example", "firstName", "Ana");
        this.<EditText>field(2, "mobile").setText("5512345678");
        this.<EditText>field(2, "birthDate").setText("01/01/1990");
    }

    @Test
    public void formIsBuiltFromTheConfig() {
        openForm();

        assertEquals(View.GONE, reg.findViewById(R.id.lytRegisterOptions).getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.lytRegFormHeader).getVisibility());
        LinearLayout circles = reg.findViewById(R.id.lytStepsCircles);
        assertEquals(3, circles.getChildCount());
        for (int i = 0; i < 3; i++) {
            TextView circle = circles.getChildAt(i).findViewWithTag(R.id.step_number);
            assertEquals(String.valueOf(i + 1), circle.getText().toString());
            assertEquals(i == 0 ? R.drawable.regform_step_circle_enabled : R.drawable.regform_step_circle_disabled,
                    shadowOf(circle.getBackground()).getCreatedFromResId());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, step(i).getVisibility());
        }
        assertEquals(4, step(0).getChildCount());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, this.<EditText>field(0, "password").getInputType());
        assertTrue(this.<CheckBox>field(0, "accept").isChecked());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, this.<EditText>field(1, "email").getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, this.<EditText>field(2, "mobile").getInputType());
        assertNotNull(this.<EditText>field(2, "mobile").getCompoundDrawables()[0]);
        assertNull(this.<EditText>field(2, "birthDate").getKeyListener());

        field(2, "terms").performClick();
        assertEquals("https://static.brand.example/apps/brand/terminos.html", shadowOf(reg).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachValidatorBlocksWithItsMessage() {
        openForm();
        String[][] cases = {
                {"regext", "nuevo-1", "secreta1", "username", reg.getString(R.string.error_generic)},
                {"minLength", "nue", "secreta1", "username", reg.getString(R.string.error_min_length)},
                {"maxLength", "nuevo12345678", "secreta1", "username", reg.getString(R.string.error_max_length)},
                {"mandatory", "nuevo1", "", "password", reg.getString(R.string.error_max_required)},
                {"notEqualToInput", "nuevo1", "nuevo1", "password", reg.getString(R.string.error_not_equal, "username")},
                {"checked", "nuevo1", "secreta1", null, null}};

        for (String[] c : cases) {
            this.<CheckBox>field(0, "accept").setChecked(c[3] != null);
            fillAndGo(0, "username", c[1], "password", c[2]);
            if (c[3] != null) {
                assertEquals(c[0], c[4], error(0, c[3]));
            }
            assertEquals(c[0], View.GONE, step(1).getVisibility());
        }

        this.<CheckBox>field(0, "accept").setChecked(true);
        fillAndGo(0);
        assertEquals(View.VISIBLE, step(1).getVisibility());
    }

    @Test
    public void takenUsernameOrEmailBlocks() {
        openForm();

        fillAndGo(0, "username", "Jugador1", "password", "secreta1");
        assertEquals(reg.getString(R.string.error_username), error(0, "username"));
        assertEquals(View.GONE, step(1).getVisibility());

        fillAndGo(0, "username", "nuevo1");
        fillAndGo(1, "email", "JUGADOR1@correo.example", "firstName", "Ana");
        assertEquals(reg.getString(R.string.error_email), error(1, "email"));
        assertEquals(View.GONE, step(2).getVisibility());
    }

    @Test
    public void submitRegistersAndTheLoginScreenLogsInWithIt() {
        fillForm("nuevo1");
        field(2, "birthDate").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07/05/1990", this.<EditText>field(2, "birthDate").getText().toString());

        field(2, "submit").performClick();
        idleUntil(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        shadowOf(login).receiveResult(registrationIntent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        idleUntil(login::isFinishing);

        Map<String, String> account = server.account("nuevo1");
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("NUEVO1", result.getStringExtra("username"));
        assertEquals(account.get("sessionToken"), result.getStringExtra("sessionToken"));
        assertEquals("secreta1", account.get("password"));
        assertEquals("1990-05-07", account.get("birthDate"));
        assertEquals("525512345678", account.get("mobile"));
        assertEquals("partner-DEFAULT", account.get("promo"));
    }

    @Test
    public void turningThePhoneWithTheDateDialogOpenKeepsTheScreenAndClosesTheDialog() {
        openForm();
        field(2, "birthDate").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        RuntimeEnvironment.setQualifiers("+land");
        reg = regController.configurationChange().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reg.isFinishing());
        assertNull(reg.getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    @Test
    public void serverErrorShowsItsText() {
        fillForm("nuevo2");
        server.addAccount("nuevo2", "otra123", "otro@correo.example");

        field(2, "submit").performClick();
        idleUntil(reg::isFinishing);

        assertEquals("El usuario NUEVO2 ya existe", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
    }

    @Test
    public void facebookRegistrationReachesItsResult() {
        reg.findViewById(R.id.lytRegisterWithFB).performClick();
        assertTrue(reg.isFinishing());
        shadowOf(login).receiveResult(registrationIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertTrue(spinning(login));

        facebookSignsIn(login, "fb-token-nuevo");
        idleUntil(login::isFinishing);

        String username = shadowOf(login).getResultIntent().getStringExtra("username");
        assertEquals(server.account(username).get("sessionToken"), shadowOf(login).getResultIntent().getStringExtra("sessionToken"));
        assertFalse(username.equals("jugador1"));
    }
}
