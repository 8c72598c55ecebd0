package com.ralrilin.booster.notification.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

/** The alert notifications: a check after the screen comes on posts the alert that is due; a tap opens its page. */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationJobTest {

    private static final int MEMORY_ID = 665250;

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(2);
        }
    }

    static Notification waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(notifications()).getNotification(id) == null; i++) {
            run(100);
            Thread.sleep(20);
        }
        return shadowOf(notifications()).getNotification(id);
    }

    /** The alert's title as the status bar shows it. */
    static String title(Notification alert) {
        Application app = RuntimeEnvironment.getApplication();
        View shown = alert.contentView.apply(app, new FrameLayout(app));
        return ((TextView) shown.findViewById(R.id.alarm_notification_title)).getText().toString();
    }

    /** Taps the alert; gives the activity it starts. */
    static Intent tap(Notification alert) throws Exception {
        alert.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void useMemory(long usedPercent) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem - memory.totalMem * usedPercent / 100;
        shadowOf(am).setMemoryInfo(memory);
    }

    /** Starts the app with the given share of memory in use. */
    static void startWithMemoryUsed(long usedPercent) {
        useMemory(usedPercent);
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm of the check at a fixed hour. */
    static void fireFixedHourCheck() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ACTION_ALARM_SCAN_AT_FIXED_HOUR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
    }

    @Test
    public void memoryAlertComesFiveMinutesAfterScreenOnAndOpensTheMemoryPage() throws Exception {
        startWithMemoryUsed(80);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(4 * 60 * 1000);
        assertNull(shadowOf(notifications()).getNotification(MEMORY_ID));
        run(60 * 1000);
        Notification alert = waitFor(MEMORY_ID);
        assertNotNull(alert);
        String title = title(alert);
        assertTrue(title, title.contains("80"));

        Intent started = tap(alert);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MemoryFragment.class.getName(), started.getStringExtra("REDIRECT_TO_FRAGMENT"));
        assertNull(shadowOf(notifications()).getNotification(MEMORY_ID));
    }
}
