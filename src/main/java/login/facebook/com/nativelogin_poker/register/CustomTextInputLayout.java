package login.facebook.com.nativelogin_poker.register;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The layout that holds one input of the registration form and shows its validation error.
 */
public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context) {
        super(context);
    }
}
