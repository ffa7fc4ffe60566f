package login.facebook.com.nativelogin_poker.login;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A translucent full-screen layer with a spinner over the activity's content; it also swallows
 * touches while a request runs.
 */
public class LoadingOverlay {
    private Activity ctx;
    private FrameLayout overlay;

    public LoadingOverlay(Activity context) {
        this.ctx = context;
    }

    public void show() {
        if (overlay == null) {
            overlay = new FrameLayout(ctx);
            overlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
            overlay.setClickable(true);

            ProgressBar progressBar = new ProgressBar(ctx);
            overlay.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            ViewGroup content = ctx.findViewById(android.R.id.content);
            content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        overlay.bringToFront();
        overlay.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }
}
