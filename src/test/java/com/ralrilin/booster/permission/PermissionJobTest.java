package com.ralrilin.booster.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.tormerio.clean.service.acc.BoostAccessibilityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The permission guides: each opens its Settings page with the tip, and the waiting caller goes on once it is given. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private void listen(String event) {
        MBApplication.sessionTracker.addObserver(this, event, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                events.add(event);
            }
        });
    }

    /** Runs the main looper while the polling timer's thread ticks, until the event comes or 5 s pass. */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 50 && !events.contains(event); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void forgetSingletons() throws Exception {
        new com.ralrilin.booster.settings.SettingsNavigationTest().forgetSingletons();
    }

    @Test
    public void accessibilityGuideOpensItsPageAndRunsTheCallerOnceGiven() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        listen("PERMISSION_ACCESSIBILITY_GRANTED");
        shadowOf(app).clearNextStartedActivities();
        final boolean[] ran = {false};
        PermissionManager.getInstance().requestAccessibilityPermission(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });

        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(FloatWindowManager.getInstance().hasFloatingWindows());
        assertFalse(PermissionManager.isAccessibilityEnabled());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + BoostAccessibilityService.class.getName());
        waitFor("PERMISSION_ACCESSIBILITY_GRANTED");

        assertTrue(ran[0]);
        assertTrue(events.contains("PERMISSION_ACCESSIBILITY_GRANTED"));
    }

    @Test
    public void usageAccessGuideOpensItsPageAndTheAppRestartsOnceGiven() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), new ResolveInfo());
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        Robolectric.buildActivity(HomeActivity.class).setup();
        listen("PERMISSION_USAGE_ACCESS_GRANTED");
        assertFalse(PermissionManager.isUsageAccessGranted());
        shadowOf(app).clearNextStartedActivities();

        PermissionManager.getInstance().requestUsageAccess();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(FloatWindowManager.getInstance().hasFloatingWindows());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        waitFor("PERMISSION_USAGE_ACCESS_GRANTED");

        assertTrue(events.contains("PERMISSION_USAGE_ACCESS_GRANTED"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
    }
}
