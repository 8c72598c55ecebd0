package com.ralrilin.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrilin.booster.MBApplication;

/**
 * Receives the toolbar notification's button actions and the system events it follows, and hands
 * them to the toolbar notification.
 */
public class MBBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MBApplication.notificationManager != null) {
            MBApplication.notificationManager.handleIntent(context, intent);
        }
    }

    /**
     * When the app's session ends, the toolbar notification shows the state now.
     */
    public static void onSessionEnd() {
        if (MBApplication.notificationManager != null) {
            MBApplication.notificationManager.refreshViews();
        }
    }
}
