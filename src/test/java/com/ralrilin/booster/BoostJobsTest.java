package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fanfare.phonebooster.activity.OneKeyBoostActivity;
import com.ralrilin.booster.alarm.AlarmScheduler;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.ad.AdContainerFragment;
import com.ralrilin.booster.boost.ad.ChargingCard;
import com.ralrilin.booster.boost.ad.CpuCard;
import com.ralrilin.booster.boost.ad.DeviceInfoCard;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.cpu.CpuDoneFragment;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.utils.ClickUtils;
import com.tormerio.clean.CleanManager;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The memory boost, one-tap boost, CPU cooler and done page, run from the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoostJobsTest.ShadowProcessMemory.class)
public class BoostJobsTest {

    /** Reports each process's PSS the test gives it, as the system's memory accounting does. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        static final Map<Integer, Integer> PSS_KB = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                Integer kb = PSS_KB.get(pids[i]);
                infos[i].dalvikPss = kb == null ? 0 : kb;
            }
            return infos;
        }
    }

    static final String MAIL = "com.example.mail", GAME = "com.example.game", IDLE = "com.example.idle";
    private Application app;
    private ActivityManager am;
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        String[] names = {MAIL, GAME, IDLE};
        int[] pss = {40 * 1024, 120 * 1024, 0};
        // The mail app runs as this JVM, so the monitor reads real CPU times from /proc.
        int[] pids = {(int) ProcessHandle.current().pid(), 902, 903};
        for (int i = 0; i < names.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = names[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = names[i];
            info.applicationInfo.name = names[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(names[i], new ColorDrawable(0xFF2980EC + i));
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = names[i];
            launcher.activityInfo.name = names[i] + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
            processes.add(new ActivityManager.RunningAppProcessInfo(names[i], pids[i], new String[]{names[i]}));
            ShadowProcessMemory.PSS_KB.put(pids[i], pss[i]);
        }
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = SystemUtils.getTotalMemory();
        memory.availMem = memory.totalMem / 4;
        shadowOf(am).setMemoryInfo(memory);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 415));
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        run(500);
    }

    @After
    public void tearDown() {
        // Ends the session, so the next test's start begins a new one.
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(MemoryScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(FloatWindowManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CleanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UsageRankDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AlarmScheduler.class, "instance", null);
        ReflectionHelpers.setStaticField(com.tormerio.battery.BatteryMonitor.class, "instance", null);
    }

    /** Lets the main looper's clock and the worker threads run for the given time. */
    private void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void runUntil(Class<?> fragmentClass, long maxMillis) {
        for (long t = 0; t < maxMillis && !fragmentClass.isInstance(home.getCurrentFragment()); t += 200) {
            run(200);
        }
        assertTrue("on " + home.getCurrentFragment(), fragmentClass.isInstance(home.getCurrentFragment()));
    }

    private View inPage(int id) {
        return home.getCurrentFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) inPage(id)).getText().toString();
    }

    private boolean killed(String packageName) {
        return packageName.equals(shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void memoryBoostListsRunningAppsKeepsTheUncheckedAndShowsTheFreedSize() {
        home.findViewById(R.id.memory_btn_view).performClick();
        runUntil(MemoryFragment.class, 3000);
        run(3000);
        // Only apps holding memory are listed, the largest first.
        View list = inPage(R.id.expandableListView);
        assertNotNull(list);
        View game = findRow(list, GAME);
        View mail = findRow(list, MAIL);
        assertNotNull(game);
        assertNotNull(mail);
        assertEquals(null, findRow(list, IDLE));
        assertTrue(game.getTop() < mail.getTop());
        assertFirstRowBelowHeader(home.getCurrentFragment().getView());

        mail.findViewById(R.id.layout_checkbox).performClick();
        run(100);
        FormattedSize gameSize = new FormattedSize(120 * 1024 * 1024L);
        assertEquals(gameSize.value, text(R.id.txt_data_size_value));

        inPage(R.id.btn_boost).performClick();
        runUntil(DoneFragment.class, 30000);
        // The larger app is killed first: the mail app, had it been killed, would be the last.
        assertTrue(killed(GAME));
        assertTrue(text(R.id.txt_done_first_tip).contains(gameSize.value));
        // Once the cards are in, the freed size stays in view above them.
        run(3000);
        View freed = inPage(R.id.layout_data_tip);
        assertTrue(freed.isShown() && freed.getAlpha() == 1f);
        assertTrue(text(R.id.txt_data_size_tip).contains(gameSize.value));
        assertTrue(freed.getBottom() <= inPage(R.id.ad_scroll_view).getTop());
    }

    /** The list's first row, below the header's spacer, lies wholly below the expanded header. */
    public static void assertFirstRowBelowHeader(View page) {
        ViewGroup list = (ViewGroup) page.findViewById(R.id.expandableListView);
        View header = page.findViewById(R.id.detail_header_view);
        int[] row = new int[2];
        int[] top = new int[2];
        list.getChildAt(1).getLocationOnScreen(row);
        header.getLocationOnScreen(top);
        assertTrue(row[1] + " < " + (top[1] + header.getHeight()), row[1] >= top[1] + header.getHeight());
    }

    /** The list row that shows the app's name. */
    private static View findRow(View list, String label) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.app_name);
            if (name != null && label.contentEquals(name.getText())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void oneTapBoostScansAndBoostsWithoutAList() {
        home.findViewById(R.id.layout_btn_boost).performClick();
        runUntil(DoneFragment.class, 40000);
        assertTrue(killed(MAIL));
        assertTrue(text(R.id.txt_done_first_tip).contains(new FormattedSize(160 * 1024 * 1024L).value));
    }

    @Test
    public void homeScreenShortcutBoostsWithoutOpeningTheApp() {
        Robolectric.buildActivity(OneKeyBoostActivity.class).setup();
        run(8000);
        assertTrue(killed(MAIL));
        assertEquals(160 * 1024 * 1024L, BoostPrefs.getLastMemoryCleanedSize());
        assertTrue(home.getCurrentFragment() instanceof MainFragment);
    }

    /** The CPU monitor's alarm goes off, and the mail app's CPU time is in. */
    private void sampleCpuTimes() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("ALARM_REQUEST_CODE", 0) == 1000) {
                alarm.operation.send();
            }
        }
        // The monitor samples on the app's worker thread.
        for (int i = 0; i < 100 && UsageRankDatabase.getInstance().getCategoryTime(MAIL) == 0; i++) {
            run(100);
            Thread.sleep(30);
        }
    }

    @Test
    public void cpuCoolerRanksAppsFromTheMonitorCoolsThemAndShowsTheTemperature() throws Exception {
        sampleCpuTimes();
        home.findViewById(R.id.title_cooler_button).performClick();
        runUntil(CpuFragment.class, 15000);
        run(1000);
        assertNotNull(findRow(inPage(R.id.expandableListView), MAIL));
        assertFirstRowBelowHeader(home.getCurrentFragment().getView());
        // The temperature and the status each fit on one line.
        assertEquals(1, ((TextView) inPage(R.id.tv_temperature_symbol)).getLineCount());
        assertEquals(1, ((TextView) inPage(R.id.tv_cpu_status)).getLineCount());

        inPage(R.id.btn_boost).performClick();
        runUntil(DoneFragment.class, 15000);
        assertTrue(killed(MAIL));
        assertTrue(text(R.id.txt_done_first_tip).contains("41"));
    }

    @Test
    public void cpuCoolDownLeftMidwayGoesNoFurther() throws Exception {
        // Frames come only as the clock runs, so the cool-down takes its own time.
        ShadowChoreographer.setPaused(true);
        sampleCpuTimes();
        // The app closes while the snow grows, then, on a second cool-down, while the mask fades in.
        for (long leaveAfter : new long[]{1000, 4000}) {
            home.findViewById(R.id.title_cooler_button).performClick();
            runUntil(CpuFragment.class, 15000);
            run(1000);
            inPage(R.id.btn_boost).performClick();
            runUntil(CpuDoneFragment.class, 5000);
            run(leaveAfter);
            controller.pause().stop().destroy();
            run(3000);
            // Cooled long ago, so the next cool-down plays again.
            app.getSharedPreferences("BoostSettings", Context.MODE_PRIVATE).edit().putLong("last_cpu_boost_time", 0).commit();
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            home = controller.get();
            run(500);
        }
    }

    @Test
    public void donePageShowsTheModuleCardsAndBackReturnsHome() {
        // With the charging screen off, the done page offers it on a card.
        ChargingModuleManager.setChargingModuleEnabled(false);
        home.findViewById(R.id.layout_btn_boost).performClick();
        runUntil(DoneFragment.class, 40000);
        run(3000);
        AdContainerFragment cards = null;
        for (Fragment f : home.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof AdContainerFragment) {
                cards = (AdContainerFragment) f;
            }
        }
        assertNotNull(cards);
        boolean cpu = false, device = false;
        ChargingCard charging = null;
        for (Fragment f : cards.getChildFragmentManager().getFragments()) {
            cpu |= f instanceof CpuCard;
            device |= f instanceof DeviceInfoCard;
            charging = f instanceof ChargingCard ? (ChargingCard) f : charging;
        }
        assertTrue(cpu);
        assertTrue(device);
        // Turned on elsewhere meanwhile, the card's switch follows, and a tap turns it off again.
        ChargingModuleManager.setChargingModuleEnabled(true);
        CheckBox box = (CheckBox) charging.getView().findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        run(100);
        assertFalse(ChargingModuleManager.isChargingModuleEnabled());
        assertFalse(box.isChecked());
        home.onBackPressed();
        run(1000);
        assertTrue(home.getCurrentFragment() instanceof MainFragment);
    }
}
