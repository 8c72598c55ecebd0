package com.ralrilin.booster.notification.alarm;

import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.notifications;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.run;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.startWithMemoryUsed;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.tap;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.title;
import static com.ralrilin.booster.notification.alarm.AlarmNotificationJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuUsageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The CPU alert: posted with the CPU usage measured from /proc/stat when it passes its threshold; a tap opens the CPU page. */
@RunWith(RobolectricTestRunner.class)
public class CpuAlertJobTest {

    private static final int MEMORY_ID = 665250;
    private static final int CPU_ID = 665251;

    @Test
    public void cpuAlertShowsTheUsageSinceTheLastSampleAndOpensTheCpuPage() throws Exception {
        startWithMemoryUsed(20);

        // The previous /proc/stat sample is set back so that 90.5% of the time since then was busy.
        CpuUsageUtils.getCpuUsage();
        long total = ReflectionHelpers.getStaticField(CpuUsageUtils.class, "lastTotal");
        long idle = ReflectionHelpers.getStaticField(CpuUsageUtils.class, "lastIdle");
        ReflectionHelpers.setStaticField(CpuUsageUtils.class, "lastTotal", total - 100_000_000L);
        ReflectionHelpers.setStaticField(CpuUsageUtils.class, "lastIdle", idle - 9_500_000L);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(5 * 60 * 1000);
        Notification alert = waitFor(CPU_ID);
        assertNotNull(alert);
        assertNull(shadowOf(notifications()).getNotification(MEMORY_ID));
        String title = title(alert);
        assertTrue(title, title.contains("90"));

        Intent started = tap(alert);
        assertEquals(CpuFragment.class.getName(), started.getStringExtra("REDIRECT_TO_FRAGMENT"));
    }
}
