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
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.common.BoostSettings;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The battery alert: more than ten running apps draining the battery are posted, with their count, and open the battery page. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAlertTest {

    private static final int BATTERY_ID = 665253;

    @Test
    public void drainingAppsPastTheThresholdArePostedAndOpenTheBatteryPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.app" + i;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            processes.add(new ActivityManager.RunningAppProcessInfo(info.packageName, 200 + i, new String[]{info.packageName}));
            UsageRankDatabase.getInstance().insertUsage(info.packageName, 4000f, 100f * (i + 1), 2f, 1000L * (i + 1), 0L, 500L * (i + 1), 0L, System.currentTimeMillis());
        }
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 10 * 9;
        shadowOf(am).setMemoryInfo(memory);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The CPU was just cooled, so the host's own CPU load cannot compete.
        BoostSettings.markCpuBoosted();
        Thread.sleep(5);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ACTION_ALARM_SCAN_AT_FIXED_HOUR".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(BATTERY_ID) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Notification alert = shadowOf(notifications).getNotification(BATTERY_ID);
        assertNotNull("last sent " + AlarmNotificationPrefs.getLastAlarmSentType(), alert);
        TextView title = (TextView) alert.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.alarm_notification_title);
        assertTrue(title.getText().toString(), title.getText().toString().contains("14"));

        alert.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BatteryFragment.class.getName(), shadowOf(app).getNextStartedActivity().getStringExtra("REDIRECT_TO_FRAGMENT"));
    }
}
