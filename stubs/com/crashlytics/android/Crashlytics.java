package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporter kit, which no registry here serves. Its log goes to the
 * Android log.
 */
public final class Crashlytics extends Kit {
    private static final String TAG = Crashlytics.class.getSimpleName();

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
