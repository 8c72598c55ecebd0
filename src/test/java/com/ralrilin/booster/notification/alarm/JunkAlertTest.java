package com.ralrilin.booster.notification.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

/** The junk alert: 130 MB of app cache, found by the check's scans, is posted and opens the junk page. */
@RunWith(RobolectricTestRunner.class)
public class JunkAlertTest {

    private static final int JUNK_ID = 665252;

    @Test
    public void junkPastItsThresholdIsPostedWithItsSizeAndOpensTheJunkPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cachey";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.cachey/cache/big.tmp");
        cache.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(cache, "rw")) {
            file.setLength(130L * 1024 * 1024);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 10 * 9;
        shadowOf(am).setMemoryInfo(memory);
        // The toolbar reads memory afresh when the screen comes on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The CPU alert was the last sent, so the host's own CPU load cannot compete.
        AlarmNotificationPrefs.setLastAlarmSentType(2);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ACTION_ALARM_SCAN_AT_FIXED_HOUR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(JUNK_ID) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Notification alert = shadowOf(notifications).getNotification(JUNK_ID);
        assertNotNull(alert);
        TextView title = (TextView) alert.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.alarm_notification_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("130"));

        alert.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(JunkFragment.class.getName(), started.getStringExtra("REDIRECT_TO_FRAGMENT"));
    }
}
