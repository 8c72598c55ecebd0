package com.ralrilin.booster.utils;

import android.util.Log;

/**
 * The app's log: messages go to android.util.Log under one tag.
 */
public class Logger {

    private static final String TAG = "Booster";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
