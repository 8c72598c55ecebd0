package com.tormerio.chargingscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.tormerio.battery.ChargingPrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChargingScreenTest {

    private Application app;
    private int disabledCalls;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MBApplication started the app's own charging screen; this test starts its own with a listener.
        ChargingScreenManager.getInstance().stop();
        ChargingScreenManager.init(false, "Battery Master", "Charge", "Charge", new ChargingScreenManager.Listener() {
            @Override
            public void onDisabled() {
                disabledCalls++;
            }
        });
    }

    @After
    public void tearDown() {
        ChargingScreenManager.getInstance().stop();
    }

    /** The system's sticky battery state: level in percent (on a scale of 200), plugged into AC or not. */
    private void battery(int level, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level * 2);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 200);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent connectPower() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(ActivityController<ChargingScreenActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void powerConnectedOpensTheScreenWithTheLevel() {
        ChargingScreenManager.getInstance().start();
        battery(80, true);

        Intent started = connectPower();

        assertEquals(ChargingScreenActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ChargingScreenActivity> screen =
                Robolectric.buildActivity(ChargingScreenActivity.class, started).setup();
        assertEquals("80%", text(screen, R.id.charging_screen_level));
        assertEquals("Speed charging", text(screen, R.id.charging_screen_state));
        assertEquals("Battery Master", text(screen, R.id.charging_screen_app_name));
        // 100 s per missing percent plus 600 s, 20% less on AC: 2080 s.
        assertEquals("0 h 34 min until full", text(screen, R.id.charging_screen_time_left));
    }

    @Test
    public void levelsWalkTheStatesToFull() {
        ChargingScreenManager.getInstance().start();
        battery(50, true);
        ActivityController<ChargingScreenActivity> screen =
                Robolectric.buildActivity(ChargingScreenActivity.class, connectPower()).setup();
        assertEquals("Speed charging", text(screen, R.id.charging_screen_state));

        battery(90, true);
        assertEquals("90%", text(screen, R.id.charging_screen_level));
        assertEquals("Continuous charging", text(screen, R.id.charging_screen_state));

        // At 100 % the battery trickles for ten minutes of full-level charging; the last full-level tick
        // was ten minutes ago.
        ChargingPrefsHelper.setLatestFullTime(System.currentTimeMillis() - 600000);
        battery(100, true);
        assertEquals("100%", text(screen, R.id.charging_screen_level));
        assertEquals("Fully charged", text(screen, R.id.charging_screen_state));
        assertEquals("", text(screen, R.id.charging_screen_time_left));

        battery(100, false);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void screenOffWaitsForTheScreenToTurnOn() {
        ChargingScreenManager.getInstance().start();
        battery(60, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);

        assertNull(connectPower());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void turningItOffFromTheScreenStopsIt() {
        ChargingScreenManager.getInstance().start();
        battery(70, true);
        ActivityController<ChargingScreenActivity> screen =
                Robolectric.buildActivity(ChargingScreenActivity.class, connectPower()).setup();

        screen.get().findViewById(R.id.charging_screen_turn_off).performClick();

        assertEquals(1, disabledCalls);
        assertTrue(screen.get().isFinishing());
        assertNull(connectPower());
    }
}
