package com.ralrilin.booster.boost.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.DoneFragment;
import com.tormerio.clean.service.acc.BoostAccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Stubborn junk: the overlay has the accessibility service clear each app's cache on its Settings
 * page, or stops with a hint when the service reports a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class StubbornJunkJobTest {
    private static final String BIG = "com.example.big";
    private ActivityController<HomeActivity> controller;
    private BoostAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = BIG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BIG;
        shadowOf(app.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.cacheBytes = 3 * 1024 * 1024;
        shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(StorageManager.UUID_DEFAULT, BIG, Process.myUserHandle(), stats);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + BoostAccessibilityService.class.getName());
        // The system binds the enabled service.
        service = Robolectric.setupService(BoostAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        run(500);
        controller.get().findViewById(R.id.junk_btn_view).performClick();
        for (int i = 0; i < 40 && !(current() instanceof JunkFragment); i++) {
            run(500);
        }
        // The stubborn group heads the list; it opens the stubborn junk page, whose Clean starts the overlay.
        ViewGroup list = current().getView().findViewById(R.id.expandableListView);
        row(list, R.id.group_title, controller.get().getString(R.string.txt_junk_stubborn_indicator)).performClick();
        run(1000);
        assertTrue(String.valueOf(current()), current() instanceof StubbornJunkFragment);
        com.ralrilin.booster.BoostJobsTest.assertFirstRowBelowHeader(current().getView());
        current().getView().findViewById(R.id.btn_boost).performClick();
        // The overlay slides in, then has the service open the app's Settings page.
        for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + BIG, settings.getDataString());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void overlayClearsTheCacheThroughTheServiceAndShowsTheSizeFreed() throws Exception {
        showWindow("Storage & cache");
        AccessibilityNodeInfo clear = showWindow("Clear cache");
        assertTrue(shadowOf(clear).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(service).getGlobalActionsPerformed().get(0));

        for (int i = 0; i < 40 && !(current() instanceof DoneFragment); i++) {
            run(500);
        }
        assertTrue(String.valueOf(current()), current() instanceof DoneFragment);
        assertEquals(controller.get().getString(R.string.done_hidden_junk_first_tip, "3.0 MB"),
                ((TextView) current().getView().findViewById(R.id.txt_done_first_tip)).getText().toString());
    }

    @Test
    public void homeKeyThenNoClearCacheButtonStopsWithTheHomeHint() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The Settings page never shows its Storage entry: the service gives up after its time limit.
        run(11000);
        assertEquals(controller.get().getString(R.string.txt_freeze_failed_for_pressed_home), ShadowToast.getTextOfLatestToast());
        run(1000);
        assertTrue(current() instanceof StubbornJunkFragment);
    }

    /** The Settings window now shows a clickable entry with the text; the service gets its event. */
    private AccessibilityNodeInfo showWindow(String text) throws InterruptedException {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(text);
        button.setClickable(true);
        button.setEnabled(true);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        return button;
    }

    private Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
