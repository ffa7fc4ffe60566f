package com.bralevo.qtshare;

import com.bralevo.PokerLog;

/**
 * Told when a web view is added over the Qt layout.
 */
public class NativeButtonController {

    private static final String TAG = "NativeButtonController";

    public static void onWebViewAppeared() {
        PokerLog.i(TAG, "onWebViewAppeared");
    }
}
