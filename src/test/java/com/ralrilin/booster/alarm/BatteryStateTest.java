package com.ralrilin.booster.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The battery state the battery screens and the toolbar show comes from the battery broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryStateTest {

    @Test
    public void batteryBroadcastSetsPercentAndHealth() {
        BatteryMonitor monitor = BatteryMonitor.getInstance();
        monitor.onBatteryIntent(batteryChanged(40, BatteryManager.BATTERY_HEALTH_GOOD));
        assertEquals(40f, monitor.getBatteryPercent(), 0.01f);
        assertEquals(BatteryMonitor.BatteryHealth.GOOD, monitor.getHealth());

        monitor.onBatteryIntent(batteryChanged(39, BatteryManager.BATTERY_HEALTH_DEAD));
        assertEquals(BatteryMonitor.BatteryHealth.DEAD, monitor.getHealth());
        monitor.onBatteryIntent(batteryChanged(39, BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertEquals(BatteryMonitor.BatteryHealth.OVER_HEAT, monitor.getHealth());
    }

    private static Intent batteryChanged(int level, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, health);
    }
}
