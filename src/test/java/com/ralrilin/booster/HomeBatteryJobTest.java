package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeBatteryJobTest {

    private static void sendBattery(Application app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void homeBatteryCardFollowsTheBatteryIntent() {
        Application app = RuntimeEnvironment.getApplication();
        sendBattery(app, 80);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        run(1500);
        TextView value = (TextView) activity.findViewById(R.id.txt_battery_percent_value);
        assertEquals("80", value.getText().toString());

        sendBattery(app, 35);
        run(100);
        assertEquals("35", value.getText().toString());
        assertEquals(R.mipmap.battery_31_40,
                shadowOf(activity.findViewById(R.id.main_battery_icon).getBackground()).getCreatedFromResId());

        sendBattery(app, 96);
        run(100);
        assertEquals("96", value.getText().toString());
        assertEquals(R.mipmap.battery_96_99,
                shadowOf(activity.findViewById(R.id.main_battery_icon).getBackground()).getCreatedFromResId());
        controller.pause().stop().destroy();
    }
}
