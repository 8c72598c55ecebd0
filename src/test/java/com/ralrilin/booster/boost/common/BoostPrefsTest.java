package com.ralrilin.booster.boost.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.config.ThresholdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class BoostPrefsTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final SharedPreferences file = MBApplication.getContext().getSharedPreferences("BoostPrefs", Context.MODE_PRIVATE);

    @Test
    public void alarmCountHoldsForTheDayOfTheLastAlarm() {
        BoostPrefs.setAlarmShowTimes(BoostPrefs.getAlarmShowTimes() + 1);
        BoostPrefs.setAlarmShowTimes(BoostPrefs.getAlarmShowTimes() + 1);
        assertEquals(2, BoostPrefs.getAlarmShowTimes());

        file.edit().putLong("last_alarm_time", System.currentTimeMillis() - 2 * DAY).commit();
        assertEquals(0, BoostPrefs.getAlarmShowTimes());
    }

    @Test
    public void cleaningMarksTheModuleDoneUntilItsThresholdHasPassed() {
        assertTrue(BoostPrefs.isMemoryCleanNeeded());
        BoostPrefs.markMemoryCleaned();
        assertFalse(BoostPrefs.isMemoryCleanNeeded());
        assertTrue(BoostPrefs.isJunkCleanNeeded());

        long expired = System.currentTimeMillis() - (ThresholdConfig.secondThreshold + 1) * 1000L;
        file.edit().putLong("last_memory_clean_time", expired).commit();
        assertTrue(BoostPrefs.isMemoryCleanNeeded());

        BoostPrefs.markBatteryOptimized();
        assertFalse(BoostPrefs.isSessionActive());
    }
}
