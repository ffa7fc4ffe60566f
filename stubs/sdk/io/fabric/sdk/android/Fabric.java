/*
 * Stand-in for Fabric's kit loader io.fabric.sdk.android.Fabric (not served from a public
 * registry): keeps the kits the app starts with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    /** Every kit passed to with(), oldest first. */
    public static final List<Object> kits = new ArrayList<>();

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Fabric.kits.add(kit);
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
