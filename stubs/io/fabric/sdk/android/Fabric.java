package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting framework, which no registry here serves. Starting it only
 * logs the kits; nothing is reported anywhere.
 */
public final class Fabric {
    private static final String TAG = Fabric.class.getSimpleName();

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "with " + kit.getClass().getSimpleName());
        }
    }
}
