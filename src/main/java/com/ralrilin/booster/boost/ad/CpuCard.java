/*
 * A white-styled module card that shows the current CPU temperature in Fahrenheit or Celsius,
 * following the user's preference, with a label, a tip and a cool-down button. A button tap,
 * unless it comes too soon after the previous one, reports the dismissal and opens CpuFragment.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuUsageMonitor;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;

public class CpuCard extends ModuleCard {
    public CpuCard() {
        super(CardStyle.WHITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIcon(R.mipmap.advertise_cpu);
        String title2Text;
        // The (int) cast truncates the reading before the unit string is appended, so 41.7 becomes
        // 41 followed by the unit.
        if (BoostPrefs.isFahrenheit()) {
            title2Text = String.valueOf((int) SystemUtils.celsiusToFahrenheit(CpuUsageMonitor.getCpuTemperature()) + MBApplication.getAppContext().getString(R.string.temperature_f));
        } else {
            title2Text = String.valueOf((int) CpuUsageMonitor.getCpuTemperature() + MBApplication.getAppContext().getString(R.string.temperature_c));
        }
        setCardTitle(title2Text);
        setLabel(getString(R.string.ad_cpu_label));
        setTip(getString(R.string.ad_cpu_tip));
        setButtonText(getString(R.string.ad_cpu_btn_cool_now));
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    // themeMode is CPU, set in initViews, and moduleType is the module the
                    // container was opened from.
                    AdEventTracker.reportAdDismissed(CpuCard.this, themeMode, moduleType);
                    navigateToDefault(CpuFragment.class);
                }
            }
        });
        return rootView;
    }

    /**
     * Marks this card as the CPU module, which the dismissal report passes along.
     */
    @Override
    public void initViews() {
        themeMode = ThemeColors.ModuleType.CPU;
    }
}
