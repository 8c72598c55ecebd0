package com.ralrilin.booster.ignorelist;

import static com.ralrilin.booster.settings.SettingsNavigationTest.click;
import static com.ralrilin.booster.settings.SettingsNavigationTest.openSettings;
import static com.ralrilin.booster.settings.SettingsNavigationTest.pkg;
import static com.ralrilin.booster.settings.SettingsNavigationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.settings.ShadowProcessPss;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.memory.MemoryPrefs;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Settings → ignore lists: add from the installed apps, remove, and the scans leave ignored apps out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessPss.class)
public class IgnoreListAddTest {

    private static final String GAME = "com.example.game", MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs launchable apps, each running in a process of its own with some memory. */
    private void install(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < packages.length; i++) {
            ComponentName launcher = new ComponentName(packages[i], packages[i] + ".Main");
            shadowOf(app.getPackageManager()).installPackage(pkg(packages[i]));
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            processes.add(new ActivityManager.RunningAppProcessInfo(packages[i], 900 + i, new String[]{packages[i]}));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /** The page's list once its background load has filled it with the given number of rows. */
    private static RecyclerView loadedList(HomeActivity activity, int rows) throws InterruptedException {
        RecyclerView list = null;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = (RecyclerView) activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
            if (list.getAdapter().getItemCount() == rows) break;
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @After
    public void forgetSingletons() throws Exception {
        new com.ralrilin.booster.settings.SettingsNavigationTest().forgetSingletons();
    }

    @Test
    public void addingAnAppPutsItOnTheBoostIgnoreListAndTheMemoryScanSkipsIt() throws Exception {
        install(GAME, MAIL);
        HomeActivity activity = openSettings();
        click(row(activity, R.string.setting_boost_ignore_list));
        assertTrue(activity.getCurrentFragment() instanceof IgnoreListFragment);
        click(activity.getCurrentFragment().rootView.findViewById(R.id.title_right_button));
        assertTrue(activity.getCurrentFragment() instanceof IgnoreListAddFragment);

        RecyclerView list = loadedList(activity, 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString().equals(GAME)) {
                click(list.getChildAt(i).findViewById(R.id.btn_action));
            }
        }

        assertEquals(java.util.Collections.singletonList(GAME), MemoryPrefs.getInstance().getExcludedApps());
        final List<String> scanned = new ArrayList<>();
        MemoryScanner.getInstance().startScan(new ScanCallbacks.ScanListener() {
            public void onCompleted() {
            }

            public void onProgress(ScanProgress progress) {
            }

            public void onResult(List<BoostItemData> items) {
                for (BoostItemData item : items) {
                    scanned.add(item.getPackageName());
                }
            }
        });
        for (int i = 0; i < 50 && scanned.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Collections.singletonList(MAIL), scanned);
    }

    @Test
    public void removingAnAppTakesItOffTheBatteryIgnoreList() throws Exception {
        install(GAME);
        BatteryPrefs.getInstance().addToExcludeList(GAME);
        assertFalse(BatteryPrefs.getInstance().getAppsToOptimize().contains(GAME));
        HomeActivity activity = openSettings();
        click(row(activity, R.string.setting_battery_ignore_list));
        assertTrue(activity.getCurrentFragment() instanceof IgnoreListFragment);

        RecyclerView list = loadedList(activity, 1);
        TextView count = (TextView) activity.getCurrentFragment().rootView.findViewById(R.id.txt_ignored_count);
        assertEquals("1", count.getText().toString());
        click(list.getChildAt(0).findViewById(R.id.btn_action));

        assertFalse(BatteryPrefs.getInstance().getExcludedApps().contains(GAME));
        assertEquals(0, loadedList(activity, 0).getAdapter().getItemCount());
        assertEquals("0", count.getText().toString());
    }
}
