package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.appmanager.AppManagerActivity;
import com.ralrilin.booster.boost.battery.BatteryScanFragment;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuScanFragment;
import com.ralrilin.booster.boost.junk.JunkScanFragment;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.settings.SettingsFragment;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.IntentHandler;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = SystemUtils.getTotalMemory() / 4;
        shadowOf(am).setMemoryInfo(memory);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 415));
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 400, 300);
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
    }

    private ActivityController<HomeActivity> controller;

    private HomeActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Ends the session, so the next test's start begins a new one.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsLiveValuesAndBackAsksBeforeQuitting() {
        HomeActivity activity = launch(null);
        run(1500);

        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
        assertEquals("75", text(activity, R.id.txt_memory_percent_value));
        assertEquals("80", text(activity, R.id.txt_battery_percent_value));
        assertEquals("41", text(activity, R.id.txt_cpu_temperature));
        assertEquals("70", text(activity, R.id.txt_junk_size_value));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_quit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The page opened over the home page (it may move on to its next page by itself). */
    private static String firstPage(HomeActivity activity) {
        return activity.getSupportFragmentManager().getBackStackEntryAt(1).getName();
    }

    /** Clicks the view, checks the page it opens, and comes back home. */
    private static void assertLeadsTo(HomeActivity activity, int id, Class<?> page) {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        activity.findViewById(id).performClick();
        run(100);
        assertEquals(page.getName(), firstPage(activity));
        activity.onBackPressed();
        run(1000);
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void eachCardAndTitleButtonLeadsToItsPage() {
        HomeActivity activity = launch(null);
        run(500);
        assertLeadsTo(activity, R.id.junk_btn_view, JunkScanFragment.class);
        assertLeadsTo(activity, R.id.battery_btn_view, BatteryScanFragment.class);
        assertLeadsTo(activity, R.id.title_cooler_button, CpuScanFragment.class);
        assertLeadsTo(activity, R.id.title_right_button, SettingsFragment.class);

        activity.findViewById(R.id.cpu_appmanager_view).performClick();
        assertEquals(AppManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationDeepLinksOpenTheirPageOnAColdAndAWarmStart() {
        launch(IntentHandler.createIntent(CpuFragment.class.getName()));
        run(500);
        assertEquals(CpuScanFragment.class.getName(), firstPage(controller.get()));

        controller.get().onBackPressed();
        run(1000);
        controller.newIntent(IntentHandler.createIntent(MemoryFragment.class.getName()));
        run(100);
        assertEquals(MemoryFragment.class.getName(), firstPage(controller.get()));
    }
}
