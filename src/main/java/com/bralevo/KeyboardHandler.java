/*
 * Detects the soft keyboard by comparing the root view's height with the window's visible frame,
 * and resizes registered WebViews to fit above it, restoring their saved height and y when it
 * hides. assistActivity binds the activity, hooks a global-layout listener onto the content
 * frame's first child, and starts a scheduler that posts a recheck to a main-thread Handler every
 * three seconds. possiblyResizeChildOfContent acts only when the measured height differs from
 * mKeyboardHeightPrevious. All state is static and shared, and assistActivity must run before the
 * other calls, since they read mActivity and qtHelper. stopAssisting restores the views and clears
 * the state.
 */
package com.bralevo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.bralevo.qtshare.QtHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KeyboardHandler
{
    /**
     * Set by assistActivity and cleared by stopAssisting; setupWebViewChanges dereferences it, so
     * it must be set first.
     */
    private static Activity mActivity;
    /**
     * Cached lazily by getChildOfContent; the layout listener is attached only when this is first
     * found, so it is never added twice.
     */
    private static View mChildOfContent;
    private static QtHelper qtHelper;
    /**
     * Last measured keyboard height in pixels, where 0 means hidden; a resize happens only when a
     * new measurement differs from it.
     */
    private static int mKeyboardHeightPrevious = 0;
    /**
     * contains is checked before adding, so each WebView appears at most once.
     */
    private static List<WebView> mWebviews = new LinkedList<WebView>();
    private static ScheduledExecutorService mScheduler = null;
    /**
     * Created in assistActivity on the calling thread, so posted resizes run on that thread's
     * Looper rather than the scheduler thread.
     */
    private static Handler mHandler = null;

    /**
     * A single shared instance, used by both the periodic poll and the delayed retries.
     */
    private static Runnable mResizeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            PokerLog.i("KeyboardHandler", "postDelayed possiblyResizeChildOfContent");
            possiblyResizeChildOfContent();
        }
    };

    /**
     * Returns null while the content frame or its child is missing, and tries again on the next
     * call; a missing child throws at the listener line, and the catch handles it.
     */
    private static View getChildOfContent()
    {
        if (mChildOfContent == null) {
            try {
                final FrameLayout content = (FrameLayout)mActivity.findViewById(android.R.id.content);
                mChildOfContent = content.getChildAt(0);

                mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mInternalListener);
            } catch (final Exception e) {
                mChildOfContent = null;
                PokerLog.e("KeyboardHandler","[KeyboardHandler] getChildOfContent [Exception]" + e.getMessage());
                e.printStackTrace();
            }
        }
        return mChildOfContent;
    }

    public static synchronized void stopAssisting()
    {
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] stopAssisting");

        if (mChildOfContent != null) {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mInternalListener);
            mChildOfContent.requestLayout();
        }

        // This must run before qtHelper is set to null, because resetWebViewChanges returns early
        // without it.
        for (WebView w : mWebviews) {
            if (w != null)
                resetWebViewChanges(w, false);
        }
        mActivity = null;
        mChildOfContent = null;
        qtHelper = null;
        mKeyboardHeightPrevious = 0;
        mHandler = null;
        try {
            if (mScheduler != null) {
                mScheduler.shutdown();
                mScheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void assistActivity(Activity i_activity)
    {
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] assistActivity");
        mActivity = i_activity;
        qtHelper = new QtHelper(mActivity);
        getChildOfContent();

        // The previous scheduler is shut down first, so that repeated calls do not stack periodic
        // polls.
        try {
            if (mScheduler != null) {
                mScheduler.shutdown();
                mScheduler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler = new Handler();
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        // No initial delay, then a 3-second period.
        mScheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(mResizeRunnable);
                    }
                },
                0, 3, TimeUnit.SECONDS);
    }

    /**
     * The navigation-bar height is the real display height minus the usable height; for example,
     * 1920 − 1794 = 126. getRealMetrics needs API 17, so older devices get 0.
     */
    private static int getSoftButtonsBarHeight() {
        int result = 0;
        if ((mActivity != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
            int usableHeight = metrics.heightPixels;
            mActivity.getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
            int realHeight = metrics.heightPixels;
            if ( realHeight > usableHeight )
                result = realHeight - usableHeight;
        }
        return result;
    }

    public static synchronized void onDispatchTouchEvent(MotionEvent ev)
    {
    }

    public static synchronized void addWebViewToResize(WebView i_webView)
    {
        if (!mWebviews.contains(i_webView))
        {
            // possiblyResizeChildOfContent acts only when the height changes, so a view added
            // while the keyboard is already up must be shrunk here.
            int keyboardHeightNow = computeKeyboardHeight();
            if (keyboardHeightNow != 0)
                setupWebViewChanges(i_webView, false);
            mWebviews.add(i_webView);
        }
        PokerLog.i(KeyboardHandler.class.getName(),"[KeyboardHandler] addWebViewToResize size() = "+mWebviews.size());
    }

    public static synchronized void removeWebViewToResize(WebView i_webView)
    {
        if (mWebviews.contains(i_webView)) {
            // The geometry is restored before the view is dropped, so it does not stay shrunk.
            resetWebViewChanges(i_webView, false);
            mWebviews.remove(i_webView);
        }
        PokerLog.i(KeyboardHandler.class.getName(),"[KeyboardHandler] removeWebViewToResize size() = "+mWebviews.size());
    }

    private static synchronized void setupWebViewChanges(WebView i_webView, boolean i_instantaneous)
    {
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] setupWebViewChanges"+i_webView.toString());
        // The new height is the screen height minus the keyboard plus the soft buttons bar; for
        // example, 1794 − 900 + 126 = 1020.
        int keyboardHeightNow = computeKeyboardHeight();
        final DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // The tag key is an integer resource looked up by name in the app package.
        final int webViewHeightKey = mActivity.getResources().getIdentifier("web_view_height_key", "integer", mActivity.getPackageName());

        AbsoluteLayout.LayoutParams l = qtHelper.getLayoutParams(i_webView);

        // remember the original height once, so it can be restored when the keyboard hides
        if (i_webView.getTag(webViewHeightKey) == null)
            i_webView.setTag(webViewHeightKey, l.height);

        // The view is pinned to the top so that its whole new height lies above the keyboard.
        l.y = 0;
        l.height = dm.heightPixels - keyboardHeightNow + getSoftButtonsBarHeight();

        // The size is clamped to at least 1 pixel; a keyboard taller than the screen would
        // otherwise give a height of zero or less.
        if (l.width < 1)
            l.width = 1;
        if (l.height < 1)
            l.height = 1;

        qtHelper.setLayoutParams(i_webView, l);
    }

    /**
     * When i_silent is true the layout params are set without a requestLayout; callers use this
     * when a later requestLayout on the content child will follow.
     */
    private static synchronized void resetWebViewChanges(WebView i_webView, boolean i_silent)
    {
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] resetWebViewChanges" + i_webView.toString());
        if (qtHelper == null)
        {
            PokerLog.w(KeyboardHandler.class.getName(), "[KeyboardHandler] resetWebViewChanges qtHelper == null");
            return;
        }

        try {
            AbsoluteLayout.LayoutParams l = qtHelper.getLayoutParams(i_webView);

            final int webViewHeightKey = mActivity.getResources().getIdentifier("web_view_height_key", "integer", mActivity.getPackageName());

            if (i_webView.getTag(webViewHeightKey) != null) {
                l.height = (int) i_webView.getTag(webViewHeightKey);
                // The saved height is cleared, so the next setup records the current height as the
                // original.
                i_webView.setTag(webViewHeightKey, null);
            }
            // The y that setGeometry kept; setupWebViewChanges moved the view to 0.
            final int webViewYPosKey = mActivity.getResources().getIdentifier("web_view_y_pos_key", "integer", mActivity.getPackageName());
            if (i_webView.getTag(webViewYPosKey) != null)
                l.y = (int) i_webView.getTag(webViewYPosKey);

            if (l.width < 1)
                l.width = 1;
            if (l.height < 1)
                l.height = 1;

            qtHelper.setLayoutParams(i_webView, l);
            if (!i_silent)
                i_webView.requestLayout();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static ViewTreeObserver.OnGlobalLayoutListener mInternalListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout() {
            PokerLog.i("KeyboardHandler", "[KeyboardHandler] possiblyResizeChildOfContent");
            possiblyResizeChildOfContent();
            // A 0 here means the check just made saw no keyboard, so three retries at 1, 2 and 3
            // seconds catch a keyboard whose height settles after this layout pass.
            if (mKeyboardHeightPrevious == 0) {
                mHandler.postDelayed(mResizeRunnable, 1000);
                mHandler.postDelayed(mResizeRunnable, 2000);
                mHandler.postDelayed(mResizeRunnable, 3000);
            }
        }
    };

    private static synchronized void possiblyResizeChildOfContent()
    {
        final int keyboardHeightNow = computeKeyboardHeight();
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] possiblyResizeChildOfContent mKeyboardHeightPrevious = "+ mKeyboardHeightPrevious);
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] possiblyResizeChildOfContent keyboardHeightNow = "+keyboardHeightNow);

        // The periodic poll costs only a measurement unless the height has changed.
        if (keyboardHeightNow != mKeyboardHeightPrevious) {
            if (getChildOfContent() != null)
                getChildOfContent().requestLayout();

            mKeyboardHeightPrevious = keyboardHeightNow;

            //set webview dimenstions
            for (WebView w : mWebviews)
            {
                if(w!=null)
                {
                    // A nonzero height shrinks each view, and 0 restores it.
                    if(keyboardHeightNow != 0)
                        setupWebViewChanges(w, false);
                    else
                        resetWebViewChanges(w, false);
                }

            }
        }
    }

    public static synchronized void onActivityFocusChanged(boolean i_hasFocus)
    {
        PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] onActivityFocusChanged: " + i_hasFocus);

        // Losing focus while a keyboard is up is handled as a configuration change, which hides
        // the keyboard and restores the views.
        if (! i_hasFocus && mKeyboardHeightPrevious != 0) {
            onConfigurationChanged();
        }
    }

    public static synchronized void onConfigurationChanged()
    {
        if (mActivity != null) {
            // Resetting to 0 makes the next check that finds a keyboard resize the views again.
            mKeyboardHeightPrevious = 0;

            PokerLog.i(KeyboardHandler.class.getName(), "[KeyboardHandler] onConfigurationChanged");

            View view = mActivity.getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            for (final WebView w : mWebviews) {
                if (w != null)
                    resetWebViewChanges(w, true);
            }

            if (getChildOfContent() != null)
                getChildOfContent().requestLayout();
        }
    }

    // height of the window area hidden by the soft keyboard
    private static synchronized int computeKeyboardHeight()
    {
        int keyboardHeight = 0;

        if (getChildOfContent() == null)
            return 0;

        Rect r = new Rect();
        getChildOfContent().getWindowVisibleDisplayFrame(r);
        // For example, with a root of 1920 and a visible frame from 63 to 1020, the result is 1920
        // − 957 = 963. Any part of the root outside the visible frame counts toward this value.
        keyboardHeight = getChildOfContent().getRootView().getHeight() - (r.bottom - r.top);

        return keyboardHeight;
    }
}
