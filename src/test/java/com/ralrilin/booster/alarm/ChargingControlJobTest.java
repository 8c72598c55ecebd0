package com.ralrilin.booster.alarm;

import static com.ralrilin.booster.boost.battery.BatterySaverJobTest.findRow;
import static com.ralrilin.booster.boost.battery.BatterySaverJobTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.battery.BatterySaverJobTest;
import com.ralrilin.booster.settings.SettingsFragment;
import com.tormerio.chargingscreen.ChargingScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings switch turns the charging screen off; the battery list then offers a charging row,
 * whose checkbox turns it back on and follows the change.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingControlJobTest {

    private Application app;

    /** Plugs the charger in; gives the activity that started, if any. */
    static Intent connectPower() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        run(50);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The charging screen's switch on the settings page, scrolled into view. */
    static CheckBox chargingSwitch(HomeActivity activity) throws InterruptedException {
        android.support.v7.widget.RecyclerView settings = (android.support.v7.widget.RecyclerView)
                activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        for (int p = 0; p < settings.getAdapter().getItemCount(); p++) {
            settings.scrollToPosition(p);
            run(50);
            for (int i = 0; findRow(settings, R.id.txt_title, i) != null; i++) {
                TextView title = (TextView) findRow(settings, R.id.txt_title, i);
                if (activity.getString(R.string.setting_charging).equals(title.getText().toString())) {
                    return (CheckBox) settings.findContainingItemView(title).findViewById(R.id.ckb_is_selected);
                }
            }
        }
        throw new AssertionError("no charging switch in settings");
    }

    @Test
    public void settingsSwitchAndBatteryListRowTurnTheChargingScreenOffAndOn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HomeActivity activity = BatterySaverJobTest.startOnDrainingApps(app);
        shadowOf(app).clearNextStartedActivities();

        activity.getCurrentFragment().rootView.findViewById(R.id.title_right_button).performClick();
        run(600);
        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        CheckBox chargingSwitch = chargingSwitch(activity);
        assertTrue(chargingSwitch.isChecked());
        chargingSwitch.performClick();
        run(100);
        assertFalse(ChargingModuleManager.isChargingModuleEnabled());
        assertNull(connectPower());

        activity.onBackPressed();
        run(600);
        activity.findViewById(R.id.battery_btn_view).performClick();
        run(7300);
        assertTrue(activity.getCurrentFragment() instanceof BatteryFragment);
        View list = activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        CheckBox row = (CheckBox) findRow(list, R.id.checkbox, 0);
        TextView tip = (TextView) findRow(list, R.id.tip, 0);
        assertFalse(row.isChecked());
        assertEquals(app.getString(R.string.battery_charge_boost_control_tip1), tip.getText().toString());

        row.performClick();
        run(100);
        assertTrue(ChargingModuleManager.isChargingModuleEnabled());
        // CHARGING_BOOST_OPENED reached the row
        assertEquals(app.getString(R.string.battery_charge_boost_control_tip2), tip.getText().toString());
        assertEquals(ChargingScreenActivity.class.getName(), connectPower().getComponent().getClassName());
    }
}
