package com.tormerio.app.analytics;

import android.util.Log;

import java.util.Map;

/**
 * The maker's event analytics: every event goes to the log under the tag "Analytics".
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Logs an event with optional parameters given as key, value, key, value, ...
     */
    public static void logEvent(String eventId, String... keyValues) {
        StringBuilder params = new StringBuilder();
        if (keyValues != null) {
            for (int i = 0; i < keyValues.length; i += 2) {
                if (params.length() > 0) {
                    params.append(", ");
                }
                params.append(keyValues[i]);
                if (i + 1 < keyValues.length) {
                    params.append('=').append(keyValues[i + 1]);
                }
            }
        }
        Log.i(TAG, "logEvent " + eventId + " {" + params + "}");
    }

    public static void logEvent(String eventId, Map<String, ?> params) {
        Log.i(TAG, "logEvent " + eventId + " " + params);
    }

    public static void logEvent(String eventId, double value) {
        Log.i(TAG, "logEvent " + eventId + " value=" + value);
    }

    /**
     * Ends a timed event started by logEvent with the same id.
     */
    public static void endEvent(String eventId) {
        Log.i(TAG, "endEvent " + eventId);
    }

    public static void logCategorizedEvent(String module, String category, String action, String label,
                                           Object value, Object extra1, Object extra2) {
        Log.i(TAG, "logCategorizedEvent " + module + "/" + category + "/" + action + " label=" + label
                + " value=" + value + " extra=" + extra1 + "," + extra2);
    }
}
