package com.ralrilin.booster.utils;

import android.util.Log;

/**
 * The app's category/action[/label] events. Events go to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action) {
        Log.i(TAG, category + " " + action);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " " + action + " " + label);
    }
}
