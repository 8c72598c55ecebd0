package com.ralrilin.booster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralrilin.booster.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The keep-alive service: the app's start starts it and its partner; it stays in the foreground
 * with its notification, which opens the home page; the partner takes the same notification id
 * and steps down at once.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobTest {

    @Test
    public void appStartKeepsThePermanentServiceInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PermanentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PermanentServicePartner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        PermanentService service = Robolectric.buildService(PermanentService.class).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(665247, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

        ServiceController<PermanentServicePartner> partner = Robolectric.buildService(PermanentServicePartner.class).create().startCommand(0, 1);
        assertEquals(665247, shadowOf(partner.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(partner.get()).isStoppedBySelf());
        assertTrue(shadowOf(partner.get()).isForegroundStopped());
        assertFalse(shadowOf(service).isForegroundStopped());

        // After a boot the toolbar notification is back in the shade.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancel(665248);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(665248));
    }
}
