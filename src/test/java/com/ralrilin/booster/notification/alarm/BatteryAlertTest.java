package com.ralrilin.booster.notification.alarm;

import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.fireFixedHourCheck;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.tap;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.title;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.useMemory;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.common.BoostSettings;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        useMemory(10);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The CPU was just cooled, so the host's own CPU load cannot compete.
        BoostSettings.markCpuBoosted();
        Thread.sleep(5);

        fireFixedHourCheck();
        Notification alert = waitFor(BATTERY_ID);
        assertNotNull("last sent " + AlarmNotificationPrefs.getLastAlarmSentType(), alert);
        String title = title(alert);
        assertTrue(title, title.contains("14"));

        assertEquals(BatteryFragment.class.getName(), tap(alert).getStringExtra("REDIRECT_TO_FRAGMENT"));
    }
}
