package com.ralrilin.booster.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrilin.booster.MBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The charging setting tells its switches only when it really changes, with the new state. */
@RunWith(RobolectricTestRunner.class)
public class ChargingModuleRulesTest {

    @Test
    public void chargingSwitchesHearOnlyRealChanges() {
        final List<Object> heard = new ArrayList<>();
        MBApplication.sessionTracker.addObserver(this, "CHARGING_BOOST_OPENED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                heard.add(arg);
            }
        });
        assertTrue(ChargingModuleManager.isChargingModuleEnabled());
        ChargingModuleManager.setChargingModuleEnabled(true);
        ChargingModuleManager.setChargingModuleEnabled(false);
        ChargingModuleManager.setChargingModuleEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        MBApplication.sessionTracker.removeObservers(this);
        assertEquals(Arrays.<Object>asList(false), heard);
    }
}
