package com.bralevo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.bralevo.qtshare.WebViewControllerQML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** KeyboardHandler fits a registered web view above the soft keyboard while it shows. */
@RunWith(RobolectricTestRunner.class)
// instrumentedPackages gives this test a sandbox of its own: a shared one keeps the View method
// lookups that earlier tests made, which would pass by the keyboard shadow.
@Config(shadows = KeyboardHandlerTest.ShadowKeyboardFrame.class, instrumentedPackages = "com.bralevo.qtshare")
public class KeyboardHandlerTest {
    private PokerActivity activity;

    @Test
    public void registeredWebViewFitsAboveTheKeyboardAndIsRestored() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
        keyboard(0);
        KeyboardHandler.assistActivity(activity);
        WebViewControllerQML controller = new WebViewControllerQML();
        controller.create(activity, 3);
        controller.setGeometry(0, 120, 320, 200);
        controller.SetResizeOnKeyboard(true);
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView view = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        int screen = activity.getResources().getDisplayMetrics().heightPixels;

        keyboard(300);
        assertEquals(0, params(view).y);
        assertEquals(screen - 300, params(view).height);
        keyboard(0);
        assertEquals(200, params(view).height);
        assertEquals(120, params(view).y);

        keyboard(300);
        assertEquals(screen - 300, params(view).height);
        KeyboardHandler.stopAssisting();
        assertEquals(200, params(view).height);
    }

    private static AbsoluteLayout.LayoutParams params(WebView view) {
        return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
    }

    /** The soft keyboard shows or hides: the window's visible frame changes and the window is laid out. */
    private void keyboard(int height) {
        ShadowKeyboardFrame.keyboardHeight = height;
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's visible display frame (Robolectric: the whole display) less the keyboard shown over it. */
    @Implements(ViewGroup.class)
    public static class ShadowKeyboardFrame extends ShadowViewGroup {
        static int keyboardHeight;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            outRect.bottom -= keyboardHeight;
        }
    }
}
