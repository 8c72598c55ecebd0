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

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.ralrilin.booster.boost.junk.JunkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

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
        useMemory(10);
        // The toolbar reads memory afresh when the screen comes on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The CPU alert was the last sent, so the host's own CPU load cannot compete.
        AlarmNotificationPrefs.setLastAlarmSentType(2);

        fireFixedHourCheck();
        Notification alert = waitFor(JUNK_ID);
        assertNotNull(alert);
        String title = title(alert);
        assertTrue(title, title.contains("130"));

        Intent started = tap(alert);
        assertEquals(JunkFragment.class.getName(), started.getStringExtra("REDIRECT_TO_FRAGMENT"));
    }
}
