/*
 * Sends debug messages to logcat under the tag GCISDK, but only when GCISDK.debug is set.
 */
package com.daldelia.gci_sdk;

import android.util.Log;

public class LogManager {
    public static void logMessage(String debugMessage) {
        if(GCISDK.getInstance().debug) {
            Log.d("GCISDK", debugMessage);
        }
    }
}
