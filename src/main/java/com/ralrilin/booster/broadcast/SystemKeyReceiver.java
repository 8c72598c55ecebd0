package com.ralrilin.booster.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrilin.booster.MBApplication;

/**
 * Watches for the home key: the system closes its dialogs with the reason "homekey", and the
 * app's event tracker then sends SYSTEM_HOME_KEY_PRESSED_SHORT.
 */
public class SystemKeyReceiver extends BroadcastReceiver {

    private static final String REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";

    private static Context registeredContext;

    /**
     * Registers the watcher once on the application context.
     */
    public static synchronized void register() {
        Context context = MBApplication.getContext();
        if (registeredContext != context) {
            registeredContext = context;
            context.registerReceiver(new SystemKeyReceiver(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && REASON_HOME_KEY.equals(intent.getStringExtra(REASON))) {
            MBApplication.sessionTracker.sendNotification("SYSTEM_HOME_KEY_PRESSED_SHORT");
        }
    }
}
