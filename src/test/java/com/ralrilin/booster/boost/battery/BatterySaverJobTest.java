package com.ralrilin.booster.boost.battery;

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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Battery saver from the home page: scan, list of draining apps, check/uncheck, optimize one app
 * through the permission alert's basic save, the overlay, and the done page with the saved minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverJobTest {

    static final String[] APPS = {"com.example.game", "com.example.video"};
    private Application app;
    private HomeActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = startOnDrainingApps(app);
    }

    /** Two installed, running apps with usage-rank rows; the home page; a battery at 50 %. */
    public static HomeActivity startOnDrainingApps(Application app) {
        // Frames wait for the clock, so the endless blink on the list page can't spin the looper.
        ShadowChoreographer.setPaused(true);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < APPS.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = APPS[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = APPS[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            processes.add(new ActivityManager.RunningAppProcessInfo(APPS[i], 200 + i, new String[]{APPS[i]}));
            UsageRankDatabase.getInstance().insertUsage(APPS[i], 4000f, 100f * (i + 1), 2f, 1000L * (i + 1), 0L, 500L * (i + 1), 0L, System.currentTimeMillis());
        }
        shadowOf(am).setProcesses(processes);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (t % 512 == 0) {
                Thread.sleep(10);  // the scan and the clean engine run on their own threads
            }
        }
    }

    public static View findRow(View view, int id, int index) {
        List<View> found = new ArrayList<>();
        collect(view, id, found);
        return found.size() > index ? found.get(index) : null;
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void basicSaveKillsBackgroundAppsAndShowsSavedMinutes() throws Exception {
        activity.findViewById(R.id.battery_btn_view).performClick();
        run(300);
        assertTrue(activity.getCurrentFragment() instanceof BatteryScanFragment);
        // the scan draws over the home page, not through it
        assertNotNull(activity.getCurrentFragment().rootView.getBackground());
        run(7000);
        assertTrue(activity.getCurrentFragment() instanceof BatteryFragment);
        com.ralrilin.booster.BoostJobsTest.assertFirstRowBelowHeader(activity.getCurrentFragment().rootView);
        android.widget.TextView optimize = (android.widget.TextView) activity.findViewById(R.id.btn_optimize_txt);
        assertFalse(optimize.getText().toString().isEmpty());
        View list = activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        // both apps drain and are checked: one "running" group of two
        assertEquals(2, BatteryMonitor.getInstance().getCheckedApps().size());

        // open the group: its rows show, all checked
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (findRow(((ViewGroup) list).getChildAt(i), R.id.group_title, 0) != null) {
                ((ViewGroup) list).getChildAt(i).performClick();
                break;
            }
        }
        run(100);
        // uncheck the first app: it joins the ignore list; check it again: it leaves it
        View checkbox = findRow(list, R.id.layout_checkbox, 1);
        assertNotNull(checkbox);
        checkbox.performClick();
        run(100);
        assertEquals(1, BatteryMonitor.getInstance().getCheckedApps().size());
        assertEquals(1, BatteryPrefs.getInstance().getExcludedApps().size());
        findRow(list, R.id.layout_checkbox, 1).performClick();
        run(100);
        assertTrue(BatteryPrefs.getInstance().getExcludedApps().isEmpty());
        assertEquals(2, BatteryMonitor.getInstance().getCheckedApps().size());
        // optimize with one app left checked
        findRow(list, R.id.layout_checkbox, 1).performClick();
        run(100);
        assertEquals(1, BatteryMonitor.getInstance().getCheckedApps().size());

        // accessibility is off: optimize asks first; basic save
        activity.getCurrentFragment().rootView.findViewById(R.id.btn_boost).performClick();
        run(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(alert.findViewById(R.id.btn_super_save));
        // each option shows its own time: super save the full one, basic save half of it
        String superText = ((android.widget.TextView) alert.findViewById(R.id.txt_save_super)).getText().toString();
        String basicText = ((android.widget.TextView) alert.findViewById(R.id.txt_save_basic)).getText().toString();
        assertTrue(superText, superText.matches(".*\\d+m.*"));
        assertTrue(basicText, basicText.matches(".*\\d+m.*"));
        assertFalse(superText.equals(basicText));
        alert.findViewById(R.id.btn_basic_save).performClick();
        run(15000);

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).getBackgroundPackage() != null);
        assertTrue(BoostPrefs.getBatterySaveTime() > 0);
        run(1000);
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof DoneFragment);
        android.widget.TextView tip = (android.widget.TextView) findRow(activity.getCurrentFragment().rootView, R.id.txt_done_first_tip, 0);
        int minutes = BoostPrefs.getBatterySaveTime();
        assertTrue(tip.getText().toString().contains((minutes / 60) + " h " + (minutes % 60) + " m"));
        assertFalse(FloatWindowManagerShowing());
    }

    private static boolean FloatWindowManagerShowing() {
        return com.ralrilin.booster.boost.common.FloatWindowManager.getInstance().isBatteryFloatShowing();
    }
}
