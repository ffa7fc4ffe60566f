package com.bralevo.qtshare;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Gives access to the layout that Qt's views live in (the Qt activity's content view, child 0 of
 * android.R.id.content) and places views in it with AbsoluteLayout.LayoutParams.
 */
public class QtHelper {

    private Activity activity_;

    public QtHelper(Activity activity) {
        activity_ = activity;
    }

    public ViewGroup getNativeLayout() {
        ViewGroup content = (ViewGroup) activity_.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    /**
     * Returns a copy of the view's place and size, so callers may change it and hand it back to
     * setLayoutParams. Params of another kind give their size and the view's current position.
     */
    public AbsoluteLayout.LayoutParams getLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams absolute = (AbsoluteLayout.LayoutParams) params;
            return new AbsoluteLayout.LayoutParams(absolute.width, absolute.height, absolute.x, absolute.y);
        }
        return new AbsoluteLayout.LayoutParams(params.width, params.height, (int) view.getX(), (int) view.getY());
    }

    public void setLayoutParams(View view, AbsoluteLayout.LayoutParams params) {
        view.setLayoutParams(params);
        view.requestLayout();
    }
}
