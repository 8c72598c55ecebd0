package com.ralrilin.booster.boost.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the battery saver rests on. */
@RunWith(RobolectricTestRunner.class)
public class BatteryRulesTest {

    @Test
    public void scanDropsAppsWithoutUsageAndLeavesIgnoredAppsUnchecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String pkg : new String[]{"com.example.game", "com.example.video", "com.example.quiet"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            processes.add(new ActivityManager.RunningAppProcessInfo(pkg, processes.size() + 300, new String[]{pkg}));
            if (!pkg.endsWith("quiet")) {
                UsageRankDatabase.getInstance().insertUsage(pkg, 4000f, 100f, 2f, 1000L, 0L, 500L, 0L, System.currentTimeMillis());
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        BatteryPrefs.getInstance().addToExcludeList("com.example.video");

        BatteryMonitor monitor = BatteryMonitor.getInstance();
        monitor.requestScan();
        for (int i = 0; i < 200 && monitor.isScanExpired(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> scanned = new ArrayList<>();
        for (BoostItemData item : monitor.sortAppsByUsage()) {
            scanned.add(item.getPackageName() + (item.isChecked() ? " checked" : ""));
        }
        assertEquals(Arrays.asList("com.example.game checked", "com.example.video"), scanned);
    }

    @Test
    public void theAlertIsOfferedOnceUntilSuperSaveIsChosen() {
        assertTrue(BoostPrefs.shouldShowPermissionAlert());
        BatteryPrefs.getInstance().incrementAlertShowCount();
        assertFalse(BoostPrefs.shouldShowPermissionAlert());
        BatteryPrefs.getInstance().resetOptimizeState();
        assertTrue(BoostPrefs.shouldShowPermissionAlert());
    }
}
