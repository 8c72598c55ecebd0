package com.ralrilin.booster.alarm;

import static com.ralrilin.booster.alarm.ChargingControlJobTest.chargingSwitch;
import static com.ralrilin.booster.alarm.ChargingControlJobTest.connectPower;
import static com.ralrilin.booster.boost.battery.BatterySaverJobTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.tormerio.chargingscreen.ChargingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the app started, plugging in shows the charging screen; turning it off there turns the
 * app's charging setting off, and the settings switch follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingScreenJobTest {

    private Application app;

    @Test
    public void powerConnectedShowsTheScreenAndItsOffButtonTurnsTheSettingOff() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        activity.getCurrentFragment().rootView.findViewById(R.id.title_right_button).performClick();
        run(600);
        shadowOf(app).clearNextStartedActivities();

        Intent started = connectPower();
        assertEquals(ChargingScreenActivity.class.getName(), started.getComponent().getClassName());
        ChargingScreenActivity screen = Robolectric.buildActivity(ChargingScreenActivity.class, started).setup().get();
        assertEquals("80%", ((TextView) screen.findViewById(R.id.charging_screen_level)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.charging_screen_state)).getText().toString().isEmpty());
        assertFalse(((TextView) screen.findViewById(R.id.charging_screen_time_left)).getText().toString().isEmpty());

        screen.findViewById(R.id.charging_screen_turn_off).performClick();
        run(100);
        assertTrue(screen.isFinishing());
        assertFalse(ChargingModuleManager.isChargingModuleEnabled());
        assertNull(connectPower());

        // the settings page, open underneath, shows the switch off
        assertFalse(chargingSwitch(activity).isChecked());
    }
}
