package com.tormerio.app.framework;

import android.app.Activity;
import android.content.Context;

import com.tormerio.c.events.EventBus;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

/**
 * Follows the activities' lifecycle: a session starts when the first activity starts and ends
 * when the last one stops; each session gets the next number, kept across launches.
 */
public class ActivityTracker {

    private static final String PREFS_NAME = "hs.app.session";
    private static final String PREFS_SESSION_ID = "SessionId";

    private static Activity currentActivity;
    private static int startedCount = 0;
    private static int sessionId = 0;

    public static void init(Context context) {
        sessionId = Preferences.getInstance(context, PREFS_NAME).getInt(PREFS_SESSION_ID, 0);
    }

    public static void onActivityCreated(Activity activity) {
        currentActivity = activity;
    }

    public static void onActivityStarted(Activity activity) {
        currentActivity = activity;
        startedCount++;
        if (startedCount == 1) {
            sessionId++;
            Preferences.getInstance(activity, PREFS_NAME).putInt(PREFS_SESSION_ID, sessionId);
            Logger.debug("session " + sessionId + " started by " + activity);
            EventBus.broadcast("hs.app.session.SESSION_START");
        }
    }

    public static void onActivityStopped(Activity activity, boolean backPressed) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        startedCount--;
        if (startedCount == 0) {
            Logger.debug("session " + sessionId + " ended by " + activity + ", back pressed: " + backPressed);
            EventBus.broadcast("hs.app.session.SESSION_END");
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * The activity last created or started and not yet stopped, or null.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isSessionActive() {
        return startedCount > 0;
    }

    public static int getSessionId() {
        return sessionId;
    }
}
