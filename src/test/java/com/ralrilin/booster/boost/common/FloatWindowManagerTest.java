package com.ralrilin.booster.boost.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrilin.booster.MBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class FloatWindowManagerTest {

    @Test
    public void torchOffLeavesTheReminderBallHideable() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatWindowManager manager = FloatWindowManager.getInstance();
        manager.showFloatBall();
        manager.showNotifyFloat();
        manager.hideNotifyFloat();

        assertTrue(manager.hasFloatingWindows());
        manager.hideFloatBall(false);
        assertFalse(manager.hasFloatingWindows());
    }
}
