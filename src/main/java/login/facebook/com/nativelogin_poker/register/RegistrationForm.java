/*
 * Builds a multi-step registration form at run time from a JSON config fetched with Volley, then
 * validates, navigates and submits it. getConfigFromServer must be called first. Its response
 * drives generateRegularForm, which creates one vertical container and one numbered circle per
 * step, and fills regFormSteps, config and totalSteps, which every later method reads.
 * validateStep and submit find fields again by tag, the part of the config name before the first
 * underscore. Step buttons and circles call goToStep, which validates the current step and may
 * start an asynchronous availability check that re-enters goToStep; on the last step it calls
 * submit, which sends a GET to appsFlyerURL before posting the registration.
 */
package login.facebook.com.nativelogin_poker.register;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.iovation.mobile.android.DevicePrint;

import java.util.Arrays;
import java.util.List;

import login.facebook.com.nativelogin_poker.R;
import login.facebook.com.nativelogin_poker.RegistrationActivity;
import login.facebook.com.nativelogin_poker.login.LoadingOverlay;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationForm {
    /**
     * Must be the activity whose layout holds the form views; doRegistrationRequest casts it to
     * RegistrationActivity.
     */
    private Activity ctx;
    private LinearLayout lytStepsContainer;
    private LinearLayout lytStepsCircles;
    /**
     * One JSONArray per step, each holding field objects with name, is_input, placeholder and
     * optional validators and regext; null until the config response arrives.
     */
    private JSONArray regFormSteps;
    /**
     * The data.global object of the config, read for terms_conditions_url and uppercase_username.
     */
    private JSONObject config;

    private FragmentManager fragmentManager;

    /**
     * Index of the last step (step count minus one), not the count; 0 until the config loads.
     */
    private int totalSteps = 0;
    /**
     * Index of both the visible container in lytStepsContainer and the highlighted circle.
     */
    private int currentStep = 0;

    /**
     * True while an availability check is in flight; goToStep neither moves nor submits meanwhile.
     */
    private boolean isMakingRequest = false;
    /**
     * Starts false and is set only by an availability response, so a step change or a submit
     * happens only after such a check has passed.
     */
    private boolean isFormValid = false;

    private String appsFlyerURL;
    private String domain;
    private String clientType;
    private String app;
    private String brand;

    private Utils utils;
    private LoadingOverlay loadingOverlay;

    /**
     * Request-type codes that tell isUserInputAvailable whether to check a username or an email.
     */
    private final static int VALIDATE_EMAIL = 123;
    private final static int VALIDATE_USERNAME = 124;
    /**
     * Passed to goToStep as "advance by one" instead of a step index, so real step indexes must
     * stay below it or they would be taken for this request.
     */
    private final static int GO_TO_NEXT_STEP = 891;

    public RegistrationForm(@NonNull Activity ctx, String currentDomain, String currentBrand, String currentApp, String currentClientType, String currentAppsFlyerURL, FragmentManager currentFragmentManager) {
        this.ctx = ctx;
        this.fragmentManager = currentFragmentManager;
        this.appsFlyerURL = currentAppsFlyerURL;
        this.domain = currentDomain;
        this.clientType = currentClientType;
        this.brand = currentBrand;
        this.app = currentApp;

        // The activity's layout must already contain these ids, or the fields stay null and
        // building the form fails.
        this.lytStepsContainer = ctx.findViewById(R.id.lytStepsContainer);
        this.lytStepsCircles = ctx.findViewById(R.id.lytStepsCircles);

        this.utils = new Utils(ctx);
        this.loadingOverlay = new LoadingOverlay(ctx);
    }

    public void getConfigFromServer() {
        RequestQueue queue = Volley.newRequestQueue(ctx);

        // The config path is assembled from domain, brand and app, so each app variant loads its
        // own form definition.
        String url = "https://static." + this.domain + "/apps/" + this.brand + "/wrappers/config/" + this.app + "/NativeRegFormConfig.json";
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Any exception while building, such as a missing key or a wrong type,
                            // is only logged and may leave the form partly built.
                            generateRegularForm(response);

                        } catch (Exception e) {
                            Log.e("LOG", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or parse failure nothing is built, and no retry is made.
                        Log.e("LOG", error.toString());
                    }
        });

        queue.add(objectRequest);
    }

    private void generateRegularForm(JSONObject configJSON) throws Exception {
        LinearLayout lytRegFormHeader = this.ctx.findViewById(R.id.lytRegFormHeader);
        lytRegFormHeader.setVisibility(View.VISIBLE);

        // Without "data" or "register_form" the header is shown but no steps are added; once
        // "data" exists, "global" is required or getJSONObject throws.
        if (configJSON.has("data")) {
            JSONObject data = configJSON.getJSONObject("data");
            this.config = data.getJSONObject("global");

            if (data.has("register_form")) {
                JSONObject regForm = data.getJSONObject("register_form");
                this.regFormSteps = regForm.getJSONArray("content");

                // Example: three step arrays give totalSteps 2.
                this.totalSteps = this.regFormSteps.length() - 1;

                for (int i = 0; i < this.regFormSteps.length(); i++) {

                    JSONArray formArray = this.regFormSteps.getJSONArray(i);

                    // totalSteps is already set here, which generateStepCircleView needs in order
                    // to leave out the connecting line after the last circle.
                    LinearLayout stepCircle = generateStepCircleView(i);
                    this.lytStepsCircles.addView(stepCircle);

                    LinearLayout stepContainer = new LinearLayout(this.ctx);
                    stepContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    stepContainer.setOrientation(LinearLayout.VERTICAL);

                    for (int j = 0; j < formArray.length(); j++) {
                        JSONObject currentObject = formArray.getJSONObject(j);

                        View currentField = buildFormField(currentObject);
                        // Names that match no known kind yield null and are skipped.
                        if (currentField != null) {
                            this.utils.setMargins(currentField, 10, 10, 10, 10);
                            stepContainer.addView(currentField);
                        }
                    }

                    // Only the first step is visible at first, matching currentStep 0.
                    if (i != 0) stepContainer.setVisibility(View.GONE);
                    // The child index equals the step index; goToStep relies on this in
                    // getChildAt.
                    this.lytStepsContainer.addView(stepContainer);
                }
            }
        }
    }

    private View buildFormField(JSONObject currentObject) throws Exception {
        // is_input, name and placeholder are required; a missing one throws and stops the whole
        // form build.
        boolean isInput = currentObject.getBoolean("is_input");
        String name = currentObject.getString("name");
        // Example: "username_input" gives the tag "username". Two fields sharing a prefix would
        // share a tag, and findViewWithTag returns the first one.
        String realName = this.utils.getRealName(name);

        String placeholder = currentObject.getString("placeholder");

        if (isInput) {
            int maxChars = 50;

            String validators = "";

            if (currentObject.has("validators")) {
                validators = currentObject.getString("validators");
            }

            final CustomEditText editText = new CustomEditText(this.ctx);
            editText.setMaxLines(1);
            editText.setTag(realName);
            editText.setBackgroundResource(R.drawable.input_bg);

            // Mobile fields show a prefix instead of a hint and allow 15 characters; username
            // fields get no hint and allow 30; others show the placeholder and allow 50.
            if (name.contains("mobile")) {
                editText.setPrefix(this.ctx.getString(R.string.mobile) + " " + this.ctx.getString(R.string.phone_prefix_label));
                maxChars = 15;
            } else {
                if (name.contains("username")) {
                    maxChars = 30;
                } else {
                    editText.setHint(placeholder);
                }
            }

            //setup input validation and types

            if (validators.contains("secure")) {
                // Checks run in order, so only the first matching keyword sets the input type;
                // "secure" also lowers the limit to 10, overriding the limit chosen from the name.
                // The added constants are separate bit flags, so + combines them like |.
                editText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                maxChars = 10;
            } else if (validators.contains("capitalization=words")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            } else if (validators.contains("keywordType=email")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
            } else if (validators.contains("keywordType=phone")) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Typing is disabled for date fields; the picker fills the field instead, and both
            // focus and click open it, with the isVisible guard keeping it from being shown twice.
            if (name.contains("_date")) {
                final DatePickerFragment newFragment = new DatePickerFragment(editText);

                editText.setInputType(InputType.TYPE_NULL);
                editText.setKeyListener(null);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && !newFragment.isVisible()) {
                            newFragment.show(fragmentManager, "datePicker");
                        }
                    }
                });

                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!newFragment.isVisible()) {
                            newFragment.show(fragmentManager, "datePicker");
                        }
                    }
                });

            }

            // setFilters replaces any earlier filters, so this length limit is the only one.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxChars);

            editText.setFilters(filterArray);

            CustomTextInputLayout customTextInputLayout = new CustomTextInputLayout(this.ctx);
            // The field is wrapped so that displayErrorInInput can find this layout above it.
            customTextInputLayout.addView(editText);

            return customTextInputLayout;

        } else {
            // Non-input fields are chosen by substring in order: _info, then _checkbox, then
            // _button; anything else returns null.
            if (name.contains("_info")) {
                TextView textView = new TextView(this.ctx);
                textView.setTag(realName);
                textView.setText(placeholder);

                if (name.contains("terms_conditions")) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                                // The URL is read from config at click time, so a missing key only
                                // logs a stack trace.
                                openURL.setData(Uri.parse(config.getString("terms_conditions_url")));
                                ctx.startActivity(openURL);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                return textView;
            } else {
                if (name.contains("_checkbox")) {
                    CheckBox checkBox = new CheckBox(this.ctx);
                    checkBox.setText(placeholder);
                    checkBox.setTag(realName);
                    // Checkboxes start checked.
                    checkBox.setChecked(true);

                    return checkBox;
                } else {
                    if (name.contains("_button")) {
                        Button button = new Button(this.ctx);
                        button.setText(placeholder);
                        button.setBackgroundColor(ContextCompat.getColor(this.ctx, R.color.green_btn));
                        button.setTextColor(ContextCompat.getColor(this.ctx, R.color.caliente_white));
                        button.setTextSize(this.utils.convertDpToPx(7));
                        button.setTag(realName);

                        button.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // Every button advances, and on the last step that means
                                // submitting.
                                goToStep(GO_TO_NEXT_STEP);
                            }
                        });

                        return button;
                    }
                }
            }
        }

        return null;
    }

    private void goToStep(int next) {
        goToStep(next, false);
    }

    /**
     * Scrolls the form to the top, then either submits (an advance requested on the last step) or
     * moves to another step.
     */
    private void goToStep(int next, boolean automated) {
        (this.ctx.findViewById(R.id.svRegForm)).scrollTo(0,0);

        // Asking for the step already shown does nothing; GO_TO_NEXT_STEP never equals a real
        // index, so it always passes.
        if (next != this.currentStep) {
            boolean shouldSubmit = next == GO_TO_NEXT_STEP && this.currentStep == this.totalSteps;

            // Submitting needs the last step to validate, no request in flight and a passed
            // availability check.
            if (shouldSubmit && validateStep(this.totalSteps, next, automated)){
                if (!this.isMakingRequest && this.isFormValid) {
                    submit();
                }
            } else {
                // Any move, including going back through a circle, first requires the current step
                // to validate.
                if (validateStep(this.currentStep, next, automated) && !this.isMakingRequest && this.isFormValid) {
                    int previousStep = this.currentStep;

                    if (next != GO_TO_NEXT_STEP) {
                        this.currentStep = next;
                    } else {
                        // Example with totalSteps 2: from step 0 this gives 1; at step 2 it stays
                        // 2.
                        this.currentStep = this.currentStep < this.totalSteps ? this.currentStep + 1 : this.currentStep;
                    }

                    setStepsCircleBackground(this.currentStep, this.lytStepsCircles);

                    // Containers are switched by index, hiding the old one and showing the new
                    // one.
                    this.lytStepsContainer.getChildAt(previousStep).setVisibility(View.GONE);
                    this.lytStepsContainer.getChildAt(this.currentStep).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Counts the failing fields of one step. Only fields that are inputs or that carry regext or
     * validators are checked. An exception stops the loop, and the result then reflects only the
     * errors counted so far.
     */
    private boolean validateStep(int step, int next, boolean automated) {
        int foundErrors = 0;

        try {
            JSONArray object = this.regFormSteps.getJSONArray(step);

            for (int j = 0; j < object.length(); j++) {
                JSONObject validationObject = object.getJSONObject(j);

                String trueName = this.utils.getRealName(validationObject.getString("name"));
                // The search covers the containers of all steps, not just this one.
                View view = this.lytStepsContainer.findViewWithTag(trueName);

                String validators = "";
                if (validationObject.has("validators")) validators = validationObject.getString("validators");

                String regEx = "";
                if (validationObject.has("regext")) {
                    regEx = validationObject.getString("regext");
                }

                boolean isInput = validationObject.getBoolean("is_input");

                if (isInput || regEx.length() > 0 || validators.length() > 0) {
                    boolean isFieldValid = validateField(view, validators, regEx, next, automated);

                    if(!isFieldValid) {
                        foundErrors += 1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return foundErrors == 0;
    }

    /**
     * The validators string may be JSON-array text. Example: ["minLength=3","mandatory"] loses its
     * brackets and quotes and splits into minLength=3 and mandatory.
     */
    private boolean validateField(View view, String validatorsList, String regEx, int next, boolean automated) {
        boolean valid = true;
        String errorMessage = "";

        List<String> validators =  Arrays.asList(validatorsList.replace("[","").replace("]", "").replace("\"", "").split(","));

        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            final String text = editText.getText().toString();

            // String.matches needs the whole text to match; a regex failure skips all other
            // validators.
            if (regEx.length() > 0 && !text.matches(regEx)) {
                errorMessage = this.ctx.getString(R.string.error_generic);
                valid = false;
            }

            if (valid) {
                // Validators run in listed order and stop at the first failure, so errorMessage
                // comes from the failing one.
                for (int i = 0; i < validators.size(); i += 1) {

                    String currentValue = validators.get(i);
                    String[] splittedValue = currentValue.split("=");

                    switch (splittedValue[0]) {
                        case "minLength":
                            // A missing or non-numeric value after "=" throws; the exception
                            // reaches validateStep's catch, which ends validation of that step.
                            valid = text.length() >= Integer.valueOf(splittedValue[1]);
                            errorMessage = this.ctx.getString(R.string.error_min_length);
                            break;
                        case "maxLength":
                            // A negative limit means no maximum; for example maxLength=-1 accepts
                            // any length.
                            valid = Integer.valueOf(splittedValue[1]) < 0 || text.length() <= Integer.valueOf(splittedValue[1]);
                            errorMessage = this.ctx.getString(R.string.error_max_length);
                            break;
                        case "mandatory":
                            valid = text.length() != 0;
                            errorMessage = this.ctx.getString(R.string.error_max_required);
                            break;
                        case "notEqualToInput":
                            // The other field is looked up by tag; if that tag is not an EditText,
                            // the check is skipped and valid is left as it was.
                            View comparableView = this.lytStepsContainer.findViewWithTag(splittedValue[1]);
                            if (comparableView instanceof EditText) {
                                valid = !text.equals(((EditText) comparableView).getText().toString());
                                errorMessage = this.ctx.getString(R.string.error_not_equal, splittedValue[1]);
                            }
                            break;
                        case "emailAvailable":
                            // The result does not change valid here; it arrives later through
                            // isFormValid. Automated runs skip the request, so the re-entry from
                            // the response does not start another one.
                            if (!automated) {
                                isUserInputAvailable(text, VALIDATE_EMAIL, view, next);
                            }

                            break;
                        case "userNameAvailable":
                            if (!automated) {
                                isUserInputAvailable(text, VALIDATE_USERNAME, view, next);
                            }
                            break;
                    }

                    if (!valid) {
                        break;
                    }
                }
            }
        } else if (view instanceof CheckBox) {
            // A checkbox is checked only when its validators mention "checked".
            if (validators.size() > 0 && validatorsList.contains("checked")) {
                CheckBox checkBox = (CheckBox) view;
                valid = checkBox.isChecked();
            }
        }

        // Automated runs leave messages untouched, so the message set by the availability response
        // is not cleared.
        if (!automated) {
            displayErrorInInput(view, valid ? "" : errorMessage);
        }

        return valid;
    }

    private void isUserInputAvailable(String value, int type, final View fieldView, final int next) {
        // The query key is chosen by type: "username=" or "email=".
        String objName = type == VALIDATE_USERNAME ? "username" + "=" : "email" + "=";

        String url = "https://utils.registration-service.example/registration/checkExisting.php?" + objName + Uri.encode(value);
        RequestQueue queue = Volley.newRequestQueue(this.ctx);
        // Set before the request is queued, so any goToStep during the check is blocked.
        this.isMakingRequest = true;
        this.loadingOverlay.show();

        JsonObjectRequest objectRequest = new JsonObjectRequest(url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        if (type == VALIDATE_USERNAME) {
                            // A response without usernameInUse counts as unavailable.
                            isFormValid = response.has("usernameInUse") && !response.getBoolean("usernameInUse");
                            displayErrorInInput(fieldView, isFormValid ? "" : ctx.getString(R.string.error_username));
                        } else {
                            // The email must be reported both valid and not in use; a missing key
                            // fails.
                            isFormValid = response.has("emailValid") && response.getBoolean("emailValid") && response.has("emailInUse") && !response.getBoolean("emailInUse");
                            displayErrorInInput(fieldView, isFormValid ? "" : ctx.getString(R.string.error_email));
                        }
                    } catch (Exception ex) {
                        Log.e("LOG", ex.toString());
                    }

                    isMakingRequest = false;
                    loadingOverlay.hide();
                    // Re-runs the same move in automated mode: the step is validated again without
                    // a new request and moves if isFormValid is now true. Only a response triggers
                    // this, not an error.
                    goToStep(next, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("LOG", error.toString());
                    // After a network error isFormValid is unchanged and no move is attempted.
                    isMakingRequest = false;
                    loadingOverlay.hide();
                }
            }
        );

        queue.add(objectRequest);
    }

    private void submit() {
        this.loadingOverlay.show();

        // bb comes first, so the URL always contains '?', which doRegistrationRequest uses to
        // split endpoint from body.
        StringBuilder requestURL = new StringBuilder("https://utils." + this.domain + "/registration/register.php?bb=");
        requestURL.append(Uri.encode(DevicePrint.getBlackbox(ctx)));

        String password = "";
        String username = "";

        // Every step's inputs and checkboxes are appended as tag=value pairs.
        for (int i = 0; i < this.regFormSteps.length(); i++) {

            try {
                JSONArray object = this.regFormSteps.getJSONArray(i);

                for (int j = 0; j < object.length(); j++) {
                    JSONObject currentObject = object.getJSONObject(j);
                    View view;

                    if (currentObject.getBoolean("is_input")) {
                        view = this.lytStepsContainer.findViewWithTag(this.utils.getRealName(currentObject.getString("name")));
                        EditText input = (EditText) view;

                        requestURL.append("&");
                        requestURL.append(this.utils.getRealName(currentObject.getString("name")));
                        requestURL.append("=");

                        if (currentObject.getString("name").contains("mobile")) {
                            // The phone prefix is added before the encoded value and is not
                            // encoded itself.
                            requestURL.append(this.ctx.getString(R.string.phone_prefix));
                        }

                        // Usernames are upper-cased only when config asks for it; birth dates are
                        // reordered by formatDateForServer.
                        if (this.config.has("uppercase_username") && this.config.getBoolean("uppercase_username") && currentObject.getString("name").contains("username")) {
                            requestURL.append(Uri.encode(input.getText().toString().toUpperCase()));
                        } else if (currentObject.getString("name").contains("birthDate")) {
                            requestURL.append(Uri.encode(this.utils.formatDateForServer(input.getText().toString())));
                        } else {
                            requestURL.append(Uri.encode(input.getText().toString()));
                        }

                        // The raw, not upper-cased, username and the password are kept for
                        // fakeLogin after success.
                        if (currentObject.getString("name").contains("username")) {
                            username = input.getText().toString();
                        } else if (currentObject.getString("name").contains("password")) {
                            password = input.getText().toString();
                        }


                    } else {
                        if (currentObject.getString("name").contains("_checkbox")) {
                            view = this.lytStepsContainer.findViewWithTag(this.utils.getRealName(currentObject.getString("name")));
                            CheckBox check = (CheckBox) view;

                            requestURL.append("&");
                            requestURL.append(this.utils.getRealName(currentObject.getString("name")));
                            requestURL.append("=");
                            requestURL.append(String.valueOf(check.isChecked()));
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception skips the rest of that step's fields, but later steps are still
                // appended.
                ex.printStackTrace();
            }
        }

        requestURL.append("&clientType=");
        requestURL.append(this.clientType);

        // The registration post starts only after the GET to appsFlyerURL finishes.
        new doAppsFlyerRequest().execute(requestURL.toString(), username, password);
    }

    /**
     * The message is shown only when the view's grandparent is a CustomTextInputLayout; a CheckBox
     * sits directly in a step container, so it gets none.
     */
    private void displayErrorInInput(View view, String errorMessage) {
        ViewParent parent = view.getParent();

        if (parent.getParent() instanceof CustomTextInputLayout) {
            CustomTextInputLayout txtInputLayout = (CustomTextInputLayout) parent.getParent();
            txtInputLayout.setError(errorMessage);
        }
    }

    private void setStepsCircleBackground(int position, ViewGroup viewGroup) {

        for (int i = 0; i < viewGroup.getChildCount();i++) {
            // Only the circle at position gets the enabled drawable; all others are reset to
            // disabled.
            int resID = position == i ? R.drawable.regform_step_circle_enabled : R.drawable.regform_step_circle_disabled;

            View child = viewGroup.getChildAt(i);
            // The tag is the boxed R.id.step_number value, and findViewWithTag matches it by
            // equals.
            TextView radioCircle = child.findViewWithTag(R.id.step_number);
            radioCircle.setBackground(ContextCompat.getDrawable(this.ctx, resID));
        }
    }

    private LinearLayout generateStepCircleView(final int step) {
        LinearLayout stepCircleContainer = new LinearLayout(this.ctx);

        TextView stepCircle = new TextView(this.ctx);
        stepCircle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stepCircle.setText(String.valueOf((step + 1)));
        stepCircle.setTextColor(ContextCompat.getColor(this.ctx, R.color.caliente_white));

        stepCircle.setGravity(Gravity.CENTER);
        stepCircle.setTextSize(this.utils.convertDpToPx(7));
        // The id is used as a tag object so that setStepsCircleBackground can find the circle
        // inside its container.
        stepCircle.setTag(R.id.step_number);

        if (step == 0) {
            stepCircle.setBackground(ContextCompat.getDrawable(this.ctx, R.drawable.regform_step_circle_enabled));
        } else {
            stepCircle.setBackground(ContextCompat.getDrawable(this.ctx, R.drawable.regform_step_circle_disabled));
        }


        stepCircle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goToStep(step);
            }
        });

        stepCircleContainer.addView(stepCircle);

        // A connecting line follows every circle except the last.
        if (step != this.totalSteps) {
            View line = new View(this.ctx);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.utils.convertDpToPx(70), this.utils.convertDpToPx(5));
            params.gravity = Gravity.CENTER;
            line.setLayoutParams(params);
            line.setBackgroundColor(ContextCompat.getColor(this.ctx, R.color.green_btn));

            stepCircleContainer.addView(line);
        }

        return stepCircleContainer;
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on the main thread, where
     * touching the activity is allowed.
     */
    private class doRegistrationRequest extends AsyncTask<String, Void, String> {

        String url;
        String username;
        String password;

        @Override
        protected String doInBackground(String... params) {
            try {
                this.url = params[0];
                this.username = params[1];
                this.password = params[2];

                // The fields go in the form body, where server and proxy logs do not keep them.
                int queryStart = url.indexOf('?');
                // The part before the first '?' is the endpoint and the rest, starting with bb=,
                // is the body. Any exception returns its message, which is not a JSON object, so
                // onPostExecute ends in its catch branch.
                return WebService.sendPost(url.substring(0, queryStart), url.substring(queryStart + 1));
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonResponse = new JSONObject(result);

                // Only result SUCCESS leads to fakeLogin with the entered credentials; anything
                // else shows err, or an empty message when err is missing.
                if (jsonResponse.has("result") && jsonResponse.getString("result").equals("SUCCESS")) {
                    ((RegistrationActivity) ctx).fakeLogin(username, password);
                } else {
                    String err = jsonResponse.has("err") ? jsonResponse.getString("err") : "";

                    ((RegistrationActivity) ctx).showError(err);
                }
            } catch (Exception ex) {
                Log.e("LOG", ex.toString());
                ((RegistrationActivity) ctx).showError("");
            }

            // The activity is finished in every case, after fakeLogin or showError.
            ctx.finish();
            loadingOverlay.hide();
        }
    }

    private class doAppsFlyerRequest extends AsyncTask<String, Void, String> {

        String url;
        String username;
        String password;

        @Override
        protected String doInBackground(String... params) {
            try {
                this.url = params[0];
                this.username = params[1];
                this.password = params[2];

                // url, username and password are only carried through to the registration request.
                return WebService.sendGet(appsFlyerURL);
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The GET result is ignored, so registration proceeds even if that request failed.
            new doRegistrationRequest().execute(this.url, this.username, this.password);
        }
    }
}
