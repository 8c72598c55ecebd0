package com.ralrilin.booster.notification.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ralrilin.booster.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;

/**
 * The daily 18:00 check: booked at the app's start and again for the next day each time it goes
 * off; an alert type is not sent twice in a row, and at most twice a day.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    private static final int MEMORY_ID = 665250;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    private void run(long realMillis) throws InterruptedException {
        for (long t = 0; t < realMillis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private ScheduledAlarm fixedHourAlarm() {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ACTION_ALARM_SCAN_AT_FIXED_HOUR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found = alarm;
            }
        }
        return found;
    }

    /** Fires the booked alarm and lets the check run; true if a memory alert was posted. */
    private boolean fireAndCheckMemoryAlert() throws Exception {
        notifications.cancel(MEMORY_ID);
        shadowOf(alarms).fireAlarm(fixedHourAlarm());
        for (int i = 0; i < 40 && shadowOf(notifications).getNotification(MEMORY_ID) == null; i++) {
            run(100);
        }
        return shadowOf(notifications).getNotification(MEMORY_ID) != null;
    }

    @Test
    public void fixedHourCheckIsBookedDailyAndMemoryAlertRespectsItsLimits() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 5;
        shadowOf(am).setMemoryInfo(memory);

        Calendar sixPm = Calendar.getInstance();
        sixPm.set(Calendar.HOUR_OF_DAY, 18);
        sixPm.set(Calendar.MINUTE, 0);
        sixPm.set(Calendar.SECOND, 0);
        sixPm.set(Calendar.MILLISECOND, 0);
        long today = sixPm.getTimeInMillis();
        sixPm.add(Calendar.DAY_OF_YEAR, 1);
        long tomorrow = sixPm.getTimeInMillis();
        ScheduledAlarm booked = fixedHourAlarm();
        assertNotNull(booked);
        assertEquals((System.currentTimeMillis() <= today ? today : tomorrow) / 1000, booked.getTriggerAtMs() / 1000);

        assertEquals(true, fireAndCheckMemoryAlert());
        // Swiped away; the next day's 18:00 is booked.
        shadowOf(notifications).getNotification(MEMORY_ID).deleteIntent.send();
        assertEquals(tomorrow / 1000, fixedHourAlarm().getTriggerAtMs() / 1000);

        // Memory was the last type sent: not again.
        assertEquals(false, fireAndCheckMemoryAlert());
        // Another type came since: memory may come a second time today, but not a third.
        AlarmNotificationPrefs.setLastAlarmSentType(2);
        assertEquals(true, fireAndCheckMemoryAlert());
        shadowOf(notifications).getNotification(MEMORY_ID).deleteIntent.send();
        AlarmNotificationPrefs.setLastAlarmSentType(2);
        assertEquals(false, fireAndCheckMemoryAlert());
        assertEquals(2, AlarmNotificationPrefs.getTodayMemorySentCount());
        assertNull(shadowOf(notifications).getNotification(MEMORY_ID));
    }
}
