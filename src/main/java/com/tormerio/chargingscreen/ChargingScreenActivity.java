package com.tormerio.chargingscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.tormerio.battery.BatteryMonitor;

/**
 * Shown while charging: the battery level, the charging state and the time until full, kept current by
 * {@link BatteryMonitor}. It closes when power is disconnected; its button turns the charging screen off.
 */
public class ChargingScreenActivity extends Activity implements BatteryMonitor.BatteryListener {

    private TextView levelView;
    private TextView stateView;
    private TextView timeLeftView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_charging);

        ((TextView) findViewById(R.id.charging_screen_app_name)).setText(ChargingScreenManager.getInstance().getAppName());
        levelView = (TextView) findViewById(R.id.charging_screen_level);
        stateView = (TextView) findViewById(R.id.charging_screen_state);
        timeLeftView = (TextView) findViewById(R.id.charging_screen_time_left);
        findViewById(R.id.charging_screen_turn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargingScreenManager.getInstance().disable();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BatteryMonitor.getInstance().addListener(this);
        update();
    }

    @Override
    protected void onPause() {
        BatteryMonitor.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onLevelChanged(int oldLevel, int currentLevel) {
        update();
    }

    @Override
    public void onStateChanged(BatteryMonitor.ChargingState oldState, BatteryMonitor.ChargingState currentState) {
        if (currentState == BatteryMonitor.ChargingState.STATE_DISCHARGING) {
            finish();
        } else {
            update();
        }
    }

    @Override
    public void onRemainingTimeChanged(int minutes) {
        update();
    }

    private void update() {
        BatteryMonitor monitor = BatteryMonitor.getInstance();
        int level = monitor.getBatteryLevel();
        levelView.setText(level < 0 ? "" : getString(R.string.charging_screen_level, level));

        switch (monitor.getChargingState()) {
            case STATE_CHARGING_SPEED:
                stateView.setText(R.string.charging_screen_state_speed);
                break;
            case STATE_CHARGING_CONTINUOUS:
                stateView.setText(R.string.charging_screen_state_continuous);
                break;
            case STATE_CHARGING_TRICKLE:
                stateView.setText(R.string.charging_screen_state_trickle);
                break;
            case STATE_CHARGING_FULL:
                stateView.setText(R.string.charging_screen_state_full);
                break;
            default:
                stateView.setText("");
                break;
        }

        int minutes = monitor.getRemainingMinutes();
        timeLeftView.setText(minutes <= 0 ? "" : getString(R.string.charging_screen_time_left, minutes / 60, minutes % 60));
    }
}
