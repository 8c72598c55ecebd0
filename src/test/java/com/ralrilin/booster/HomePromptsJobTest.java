package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import android.support.v4.app.Fragment;

import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.ad.AdContainerFragment;
import com.ralrilin.booster.boost.ad.RateCard;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.tormerio.app.version.AlertGate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The home page's memory-protection prompt, the upgrade migration, and the done page's rate card and dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomePromptsJobTest {

    private Application app;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.example.game", 902, new String[]{"com.example.game"});
        shadowOf(am).setProcesses(Collections.singletonList(p));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 4;
        shadowOf(am).setMemoryInfo(memory);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 415));
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private HomeActivity launch() {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    private static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The prompt is built on resume and shown 1.5 s later by a wall-clock timer. */
    private static void waitForPrompt() {
        for (int t = 0; t < 2000; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean memoryPromptShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.btn_grant) != null;
    }

    @Test
    public void memoryPromptShowsOnTheSecondSessionOfALaterLaunchAndOkAcceptsIt() {
        // The first session after install sets the base session and shows nothing.
        launch();
        waitForPrompt();
        assertFalse(memoryPromptShowing());
        close();

        // A later launch of the same version: its session is the second.
        AlertGate.onAppLaunched(app);
        launch();
        waitForPrompt();
        assertTrue(memoryPromptShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_grant).performClick();
        assertTrue(BoostPrefs.isMemoryProtectAccepted());
        close();

        // Accepted: it does not come back, not even on its next due session (2 + 3).
        for (int i = 0; i < 3; i++) {
            launch();
            waitForPrompt();
            assertFalse(memoryPromptShowing());
            close();
        }
    }

    @Test
    public void firstLaunchSinceUpgradeMigratesTheBatteryOptimizeState() {
        // This start was a fresh install: nothing to migrate, no data version recorded.
        assertFalse(AlertGate.isFirstLaunchSinceUpgrade());
        Context c = app;
        assertEquals(0, c.getSharedPreferences("VERSION_INFO", Context.MODE_PRIVATE).getInt("DATA_VERSION", 0));

        // Data written by version 1; the next launch is of version 2.
        c.getSharedPreferences("VERSION_INFO", Context.MODE_PRIVATE).edit().putInt("DATA_VERSION", 1).commit();
        String battery = batteryPrefsName();
        c.getSharedPreferences(battery, Context.MODE_PRIVATE).edit()
                .putInt("PRES_BATTERY_OPTIMIZE_BUTTON_CLICK_COUNT", 4)
                .putInt("PREFS_BATTERY_SAVE_MODE_ALERT_SHOW_COUNT", 2)
                .putInt("BATERY_SAVE_MODE_ALERT_SHOW_COUNT", 7).commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        AlertGate.onAppLaunched(app);
        AppUpgrader.getInstance().upgrade();

        assertTrue(AlertGate.isFirstLaunchSinceUpgrade());
        assertEquals(0, c.getSharedPreferences(battery, Context.MODE_PRIVATE).getInt("PRES_BATTERY_OPTIMIZE_BUTTON_CLICK_COUNT", -1));
        assertEquals(0, c.getSharedPreferences(battery, Context.MODE_PRIVATE).getInt("PREFS_BATTERY_SAVE_MODE_ALERT_SHOW_COUNT", -1));
        assertEquals(7, c.getSharedPreferences(battery, Context.MODE_PRIVATE).getInt("BATERY_SAVE_MODE_ALERT_SHOW_COUNT", -1));
    }

    private static String batteryPrefsName() {
        return ReflectionHelpers.getField(com.ralrilin.booster.boost.battery.BatteryPrefs.getInstance(), "prefsName");
    }

    @Test
    @Config(shadows = BoostJobsTest.ShadowProcessMemory.class)
    public void donePageShowsTheRateCardAndBackAsksForARating() {
        // Two boosts done before; the one below is the third (MaxDoneCount 3) and frees 120 MB.
        BoostPrefs.setDoneCount(2);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(0xFF2980EC));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = info.packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        BoostJobsTest.ShadowProcessMemory.PSS_KB.put(902, 120 * 1024);
        HomeActivity home = launch();
        run(500);
        home.findViewById(R.id.layout_btn_boost).performClick();
        for (int t = 0; t < 40000 && !(home.getCurrentFragment() instanceof DoneFragment); t += 200) {
            run(200);
        }
        assertTrue("on " + home.getCurrentFragment(), home.getCurrentFragment() instanceof DoneFragment);
        run(3000);
        boolean rateCard = false;
        for (Fragment f : home.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof AdContainerFragment) {
                for (Fragment card : f.getChildFragmentManager().getFragments()) {
                    rateCard |= card instanceof RateCard;
                }
            }
        }
        assertTrue(rateCard);

        home.onBackPressed();
        waitForPrompt();
        assertTrue(home.getCurrentFragment() instanceof MainFragment);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.btn_rate_now));
        assertEquals(1, BoostPrefs.getRateShowCountVersion());
        rate.findViewById(R.id.btn_not_now).performClick();
        assertFalse(rate.isShowing());
    }
}
