package com.tormerio.app.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertGateTest {

    @Test
    public void firstLaunchThenSameVersionThenUpgrade() {
        Context context = AppContext.getContext();
        // the app's start on a fresh install
        assertTrue(AlertGate.isFirstLaunch());
        assertFalse(AlertGate.isFirstLaunchSinceUpgrade());
        assertEquals(1, AlertGate.getVersion());

        // next launch of the same version
        AlertGate.onAppLaunched(context);
        assertFalse(AlertGate.isFirstLaunch());
        assertFalse(AlertGate.isFirstLaunchSinceUpgrade());

        // a launch after version 0 was last run
        context.getSharedPreferences("hs.app.version", Context.MODE_PRIVATE).edit().putInt("LastVersionCode", 0).commit();
        AlertGate.onAppLaunched(context);
        assertFalse(AlertGate.isFirstLaunch());
        assertTrue(AlertGate.isFirstLaunchSinceUpgrade());

        // and the one after it is no longer an upgrade
        AlertGate.onAppLaunched(context);
        assertFalse(AlertGate.isFirstLaunchSinceUpgrade());
    }
}
