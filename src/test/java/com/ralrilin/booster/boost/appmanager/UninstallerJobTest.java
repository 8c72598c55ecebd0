package com.ralrilin.booster.boost.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.appmanager.superuninstaller.SuperUninstallerActivity;
import com.ralrilin.booster.broadcast.AlarmProcess;
import com.ralrilin.booster.settings.tasks.AppInfoDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Super uninstaller: each tab orders the apps by its key (size, launches counted by the app-info
 * tracker, install date, name); several checked apps are handed to the system uninstall screen
 * one after another, and the result dialog deletes the folders they left.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallerJobTest {
    private static final String A = "com.example.alpha";
    private static final String B = "com.example.bravo";
    private static final String C = "com.example.charlie";

    @Before
    public void forgetEarlierApps() {
        // The app list outlives one test in this JVM.
        AppListManager.getInstance().clearAll();
    }

    @Test
    public void tabsSortAndSeveralAppsAreUninstalledWithTheirLeftovers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(app, A, 1, 3000);
        install(app, B, 3, 1000);
        install(app, C, 2, 2000);
        File[] left = {folder(A), folder(B), folder(C)};
        // Launches the tracker reads on its alarm: charlie three times, alpha once.
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(C, now - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(A, now - 4000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(C, now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(C, now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        ActivityController<SuperUninstallerActivity> controller = openUninstaller(app, true);
        SuperUninstallerActivity uninstaller = controller.get();
        run(500);

        List<List<AppInfo>> tabs = AppListManager.getInstance().getGroups();
        assertEquals(Arrays.asList(B, C, A), mine(tabs.get(0)));
        assertEquals(Arrays.asList(C, A, B), mine(tabs.get(1)));
        assertEquals(Arrays.asList(A, C, B), mine(tabs.get(3)));
        assertEquals(Arrays.asList(A, B, C), mine(tabs.get(4)));

        AppListManager.getInstance().findByPackageName(A).setChecked(true);
        AppListManager.getInstance().findByPackageName(C).setChecked(true);
        run(200);
        uninstaller.findViewById(R.id.superuninstaller_btn_uninstall).performClick();
        // The size tab lists charlie before alpha: the system is asked for charlie, then alpha.
        for (String pkg : new String[]{C, A}) {
            Intent delete = shadowOf(uninstaller).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, delete.getAction());
            assertEquals("package:" + pkg, delete.getDataString());
            shadowOf(app.getPackageManager()).removePackage(pkg);
            controller.pause().resume();
            run(200);
        }
        for (int i = 0; i < 100 && (left[0].exists() || left[2].exists()); i++) {
            run(100);
        }
        assertFalse(left[0].exists());
        assertFalse(left[2].exists());
        assertTrue(left[1].exists());
    }

    @Test
    public void aCancelledUninstallUnchecksThatAppAndAsksForTheNext() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        install(app, A, 2, 1000);
        install(app, B, 1, 1000);
        ActivityController<SuperUninstallerActivity> controller = openUninstaller(app, false);
        SuperUninstallerActivity uninstaller = controller.get();
        AppListManager apps = AppListManager.getInstance();
        apps.findByPackageName(A).setChecked(true);
        apps.findByPackageName(B).setChecked(true);
        run(200);
        assertTrue(uninstaller.findViewById(R.id.superuninstaller_btn_uninstall).isEnabled());
        uninstaller.findViewById(R.id.superuninstaller_btn_uninstall).performClick();
        assertEquals("package:" + A, shadowOf(uninstaller).getNextStartedActivity().getDataString());
        // The user backs out of the system screen: alpha is still installed.
        controller.pause().resume();
        run(200);
        assertFalse(apps.findByPackageName(A).isChecked());
        assertEquals("package:" + B, shadowOf(uninstaller).getNextStartedActivity().getDataString());
    }

    /** From the home screen through the app manager, once its scan (and usage counts) are in. */
    private static ActivityController<SuperUninstallerActivity> openUninstaller(Context app, boolean alarm) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        run(500);
        if (alarm) {
            new AlarmProcess().onReceive(app, new Intent().putExtra("ALARM_REQUEST_CODE", 4000));
            for (int i = 0; i < 100 && AppInfoDatabase.getInstance().queryAppInfo(A) == null; i++) {
                run(100);
            }
        }
        home.findViewById(R.id.cpu_appmanager_view).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        AppManagerActivity manager = Robolectric.buildActivity(AppManagerActivity.class, open).setup().get();
        for (int i = 0; i < 100 && (AppListManager.getInstance().findByPackageName(B) == null
                || AppListManager.getInstance().findByPackageName(A).getUsageCount() == (alarm ? 0 : -1)); i++) {
            run(100);
        }
        run(500);
        manager.findViewById(R.id.appmanager_uninstaller).performClick();
        return Robolectric.buildActivity(SuperUninstallerActivity.class, shadowOf(manager).getNextStartedActivity()).setup();
    }

    private static void install(Context app, String pkg, int megabytes, long installed) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.codeBytes = megabytes * 1024L * 1024L;
        shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), stats);
    }

    private static File folder(String pkg) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/files");
        dir.mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "save.dat"));
        out.write(new byte[8192]);
        out.close();
        return dir.getParentFile();
    }

    private static List<String> mine(List<AppInfo> tab) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : tab) {
            if (info.getPackageName().startsWith("com.example.")) {
                names.add(info.getPackageName());
            }
        }
        return names;
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
