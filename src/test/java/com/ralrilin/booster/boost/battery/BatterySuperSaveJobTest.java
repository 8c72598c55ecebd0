package com.ralrilin.booster.boost.battery;

import static com.ralrilin.booster.boost.battery.BatterySaverJobTest.APPS;
import static com.ralrilin.booster.boost.battery.BatterySaverJobTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.tormerio.clean.service.acc.BoostAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Battery saver with the accessibility service on: optimize goes straight to super save, which
 * force-stops each checked app in Settings through the service, then shows the done page.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySuperSaveJobTest {
    private Application app;
    private HomeActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = BatterySaverJobTest.startOnDrainingApps(app);
    }

    @Test
    public void superSaveForceStopsEachCheckedAppThroughTheAccessibilityService() throws Exception {
        activity.findViewById(R.id.battery_btn_view).performClick();
        run(7300);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + BoostAccessibilityService.class.getName());
        BoostAccessibilityService service = Robolectric.setupService(BoostAccessibilityService.class);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        activity.getCurrentFragment().rootView.findViewById(R.id.btn_boost).performClick();

        // Settings shows each app's page: the service presses Force stop, then OK
        List<String> stopped = new ArrayList<>();
        for (int i = 0; i < 100 && !(activity.getCurrentFragment() instanceof DoneFragment); i++) {
            run(200);
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (opened != null && android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(opened.getAction())) {
                stopped.add(opened.getData().getSchemeSpecificPart());
                show(service, "Force stop");
                show(service, "OK");
            }
        }
        assertEquals(java.util.Arrays.asList(APPS[1], APPS[0]), stopped);
        assertTrue(activity.getCurrentFragment() instanceof DoneFragment);
        assertTrue(BoostPrefs.getBatterySaveTime() > 0);
    }

    private static void show(BoostAccessibilityService service, String buttonText) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(buttonText);
        button.setClickable(true);
        button.setEnabled(true);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
    }

}
