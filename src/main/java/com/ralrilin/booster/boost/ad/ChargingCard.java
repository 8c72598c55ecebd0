/*
 * Shows a checkbox that switches the charging module on or off. A tap, unless it comes too soon
 * after the previous one, flips the local flag, shows it, stores it through ChargingModuleManager
 * and logs analytics. An observer on the session tracker updates the flag and checkbox when a
 * CHARGING_BOOST_OPENED event arrives.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.utils.ClickUtils;

import java.util.Observable;
import java.util.Observer;

public class ChargingCard extends BaseAdFragment {
    /**
     * Read once when the card is constructed. onCreateView shows this value, and later changes
     * come only from the click handler or the observer.
     */
    private boolean chargingEnabled = ChargingModuleManager.isChargingModuleEnabled();
    private CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_charging_boost_module_control_card, container, false);
        checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        checkBox.setChecked(chargingEnabled);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    // The checkbox is set from the flag, so the shown state follows the flag
                    // rather than the checkbox's own toggle.
                    chargingEnabled = !chargingEnabled;
                    checkBox.setChecked(chargingEnabled);
                    ChargingModuleManager.setChargingModuleEnabled(chargingEnabled);
                    Analytics.logEvent("Ad_ChargeSwitch_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("ChargeLocker", "Ad_ChargeSwitch_Clicked");
                }
            }
        });
        // Registered with this fragment. The payload is cast to Boolean, so the event must carry a
        // Boolean. Both chargingEnabled and the checkbox are updated.
        MBApplication.sessionTracker.addObserver(this, "CHARGING_BOOST_OPENED", new Observer() {
            @Override
            public void update(Observable o, Object enable) {
                chargingEnabled = (Boolean) enable;
                checkBox.setChecked(chargingEnabled);
            }
        });
        return rootView;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void loadData() {

    }
}
