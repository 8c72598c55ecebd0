package com.tormerio.commons.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.AppContext;

/**
 * Log output through android.util.Log; debug lines only when the app is debuggable.
 */
public class Logger {

    private static final String TAG = "HSLog";

    public static boolean isDebugging() {
        Context context = AppContext.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (isDebugging()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
