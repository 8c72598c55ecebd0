/*
 * Enters the foreground under the id PermanentService uses, then at once leaves it with
 * stopForeground(true), which removes its notification, and stops itself without asking to be
 * restarted.
 */
package com.ralrilin.booster.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PermanentServicePartner extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(665247, PermanentService.buildNotification());
        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
