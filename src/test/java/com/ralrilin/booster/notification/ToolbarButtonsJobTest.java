package com.ralrilin.booster.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.tormerio.device.flashlight.FlashlightManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The toolbar notification from the app's start: its buttons, as the shade delivers them, and its values. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarButtonsJobTest {

    private Application app;
    private NotificationManager notifications;

    private View toolbar() {
        Notification n = shadowOf(notifications).getNotification(665248);
        assertNotNull(n);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private void tap(String action) {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        // Robolectric hands an explicit broadcast to the runtime-registered receiver too, so the
        // button's action goes to the manifest receiver by its filter.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean boostShown() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (overlay instanceof BoostNotificationView) {
                return true;
            }
        }
        return false;
    }

    private void useMemory(long usedPercent) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem - memory.totalMem * usedPercent / 100;
        shadowOf(am).setMemoryInfo(memory);
    }

    @Test
    public void toolbarButtonsDoTheirJobsAndValuesRefresh() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        useMemory(60);
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();

        // Values: the used-memory share, refreshed when the screen comes on.
        useMemory(70);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70%", ((TextView) toolbar().findViewById(R.id.txt_percent)).getText().toString());

        // Wi-Fi flips.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        tap("ACTION_WIFI");
        assertTrue(wifi.isWifiEnabled());

        // Home and battery open their pages.
        tap("ACTION_HOME");
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        tap("ACTION_BATTERY");
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryFragment.class.getName(), battery.getStringExtra("REDIRECT_TO_FRAGMENT"));

        // Flashlight on, then off.
        tap("ACTION_FLASHLIGHT");
        assertTrue(FlashlightManager.getInstance().isOn());
        tap("ACTION_FLASHLIGHT");
        assertFalse(FlashlightManager.getInstance().isOn());

        // Boost shows its overlay over everything.
        tap("ACTION_BOOST");
        assertTrue(boostShown());
        // ... and takes it away once its run is done.
        for (int i = 0; i < 100 && boostShown(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(boostShown());

        // Recent apps: the hidden status-bar call fails quietly here.
        tap("ACTION_RECENTAPPS");
    }
}
