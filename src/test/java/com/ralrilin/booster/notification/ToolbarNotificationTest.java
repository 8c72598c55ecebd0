package com.ralrilin.booster.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The toolbar notification: switched on it stays in the shade, its WiFi button flips WiFi, and
 * switched off it goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarNotificationTest {

    private static final int TOOLBAR_ID = 665248;

    @Test
    public void toolbarShowsTogglesWifiAndGoes() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);

        ToolbarNotification toolbar = new ToolbarNotification();
        toolbar.setEnabled(true);
        assertNotNull(shadowOf(notifications).getNotification(TOOLBAR_ID));

        toolbar.handleIntent(context, new Intent("ACTION_WIFI"));
        assertTrue(wifi.isWifiEnabled());
        toolbar.handleIntent(context, new Intent("ACTION_WIFI"));
        assertFalse(wifi.isWifiEnabled());

        toolbar.setEnabled(false);
        assertNull(shadowOf(notifications).getNotification(TOOLBAR_ID));
    }
}
