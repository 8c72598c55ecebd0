package com.ralrilin.booster.settings;

import static com.ralrilin.booster.settings.SettingsNavigationTest.click;
import static com.ralrilin.booster.settings.SettingsNavigationTest.openSettings;
import static com.ralrilin.booster.settings.SettingsNavigationTest.pkg;
import static com.ralrilin.booster.settings.SettingsNavigationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings → Memory protection: the switch, the permissions it needs, the reminder ball and its boost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessPss.class)
public class MemoryProtectionJobTest {

    private static final String LAUNCHER = "com.example.launcher", GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();

    private HomeActivity openMemoryProtection() throws Exception {
        HomeActivity activity = openSettings();
        click(row(activity, R.string.setting_memory_protection));
        assertTrue(activity.getCurrentFragment() instanceof MemoryProtectionFragment);
        return activity;
    }

    /** Lets the main looper's clock and the worker threads run for the given time. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @After
    public void forgetSingletons() throws Exception {
        new com.ralrilin.booster.settings.SettingsNavigationTest().forgetSingletons();
    }

    @Test
    public void enablingWithoutPermissionsAsksForBoth() throws Exception {
        // A settings page for usage access exists, and the app has not been given it
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), new ResolveInfo());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        BoostPrefs.setMemoryProtectionEnabled(false);
        HomeActivity activity = openMemoryProtection();
        shadowOf(app).clearNextStartedActivities();

        click(row(activity, R.string.setting_memory_protection_enable).findViewById(R.id.ckb_is_selected));

        assertEquals(app.getString(R.string.txt_enable_draw_overlays_permission_tip), ShadowToast.getTextOfLatestToast());
        List<String> opened = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened.add(intent.getAction());
        }
        assertTrue(opened.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(opened.contains(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        assertTrue(BoostPrefs.isMemoryProtectionEnabled());
        assertFalse(BoostPrefs.canProtectMemory());
    }

    /**
     * The phone: overlays and usage access allowed, a home screen app, a game running, three quarters
     * of the memory used and the given app in front; then the user turns memory protection on.
     */
    private ActivityManager enableProtectionWith(String foreground) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        shadowOf(app.getPackageManager()).installPackage(pkg(GAME));
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new ActivityManager.RunningAppProcessInfo(GAME, 902, new String[]{GAME}));
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 4;
        shadowOf(am).setMemoryInfo(memory);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(foreground)
                        .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        BoostPrefs.setMemoryProtectionEnabled(false);
        HomeActivity activity = openMemoryProtection();
        click(row(activity, R.string.setting_memory_protection_enable).findViewById(R.id.ckb_is_selected));
        run(4000);
        return am;
    }

    @Test
    public void onTheHomeScreenWithMemoryHighTheBallShowsAndItsBoostKillsTheApps() throws Exception {
        ActivityManager am = enableProtectionWith(LAUNCHER);

        View ball = (View) field(FloatWindowManager.getInstance(), "floatBallView");
        assertNotNull(ball);
        assertEquals("75%", ((TextView) ball.findViewById(R.id.txt_percent)).getText().toString());
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        View detail = (View) field(FloatWindowManager.getInstance(), "memoryDetailView");
        assertNotNull(detail);

        click(detail.findViewById(R.id.float_ball_view));
        run(4000);
        assertEquals(GAME, shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void inAnotherAppNoBallShows() throws Exception {
        enableProtectionWith(GAME);

        assertFalse(FloatWindowManager.getInstance().hasFloatingWindows());
    }
}
