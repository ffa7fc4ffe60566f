/*
 * Small helpers for the registration form: converting dp to pixels with the screen density,
 * setting margins, reordering a slash-separated date for the server, and deriving a field's view
 * tag from its config name.
 */
package login.facebook.com.nativelogin_poker.register;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Utils {
    Activity ctx;

    public Utils(Activity context) {
        this.ctx = context;
    }

    public int convertDpToPx(float dp){
        // Example: at density 2.0, 7 dp gives 14 px; rounding keeps small values from becoming 0
        // too early.
        return Math.round(dp*(this.ctx.getResources().getDisplayMetrics().density));
    }

    public String formatDateForServer(String date) {
        String[] splittedValues = date.split("/");

        // Reverses the three slash parts, so a/b/c becomes c-b-a; fewer than three parts throws.
        return splittedValues[2] + "-" + splittedValues[1] + "-" + splittedValues[0];
    }

    public void setMargins (View view, int left, int top, int right, int bottom) {
        int leftMargin = this.convertDpToPx(left);
        int topMargin =  this.convertDpToPx(top);
        int rightMargin = this.convertDpToPx(right);
        int bottomMargin =  this.convertDpToPx(bottom);

        // Replaces any existing layout params, forcing full width and wrapped height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        view.setLayoutParams(layoutParams);
    }

    public String getRealName(String name) {
        // Returns the text before the first underscore; a name without one is returned whole.
        return name.split("_")[0];
    }
}
