/*
 * Shows a card of battery details read once from BatteryMonitor when the view is created, so the
 * values do not update while it is shown. Health, voltage, temperature and technology are always
 * filled, while capacity appears only above 1000. A tap on the card logs the same event to both
 * analytics libraries and does nothing else.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;

public class BatteryInfoAdFragment extends BaseAdFragment {
    private TextView healthText;
    private TextView voltageText;
    private TextView temperatureText;
    private TextView technologyText;
    private TextView capacityText;
    private View capacityLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ad_battery_info_card, container, false);

        healthText = (TextView) rootView.findViewById(R.id.health_status);
        voltageText = (TextView) rootView.findViewById(R.id.voltage);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature);
        technologyText = (TextView) rootView.findViewById(R.id.battery_technology);
        capacityText = (TextView) rootView.findViewById(R.id.battery_capacity);
        capacityLayout = rootView.findViewById(R.id.layout_battery_capacity);

        BatteryMonitor monitor = BatteryMonitor.getInstance();

        healthText.setText(monitor.getHealth().toString());

        // The voltage is divided by 1000 and shown with one decimal, so 4123 becomes "4.1 V";
        // String.format uses the default locale, which can print a comma instead of a point.
        String voltage = String.format("%.1f V", monitor.getVoltage() / 1000f);
        voltageText.setText(voltage);

        // The one preference picks both the value and the unit string, so the number and its label
        // always agree.
        boolean isF = BoostPrefs.isFahrenheit();

        String t = String.format("%.1f %s", isF ? monitor.getTemperatureFahrenheit() : monitor.getTemperature(), getContext().getText(isF?R.string.temperature_f:R.string.temperature_c));
        Logger.debug("getBatteryTemperatureF:" + monitor.getTemperatureFahrenheit() + " getBatteryTemperature:" + monitor.getTemperature());
        temperatureText.setText(t);

        technologyText.setText(monitor.getTechnology());

        // A capacity of 1000 or less hides its row; otherwise the value is read a second time for
        // the text.
        if (monitor.readBatteryCapacity() > 1000) {
            capacityLayout.setVisibility(View.VISIBLE);
            String capacity = String.format("%s mAH", monitor.readBatteryCapacity());
            capacityText.setText(capacity);
        } else {
            capacityLayout.setVisibility(View.GONE);
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.tormerio.app.analytics.Analytics.logEvent("Ad_InfoBattery_Clicked");
                Analytics.logEvent("Ad", "InfoBattery_Clicked");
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
