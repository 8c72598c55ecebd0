/*
 * Promotes the battery screen as a white module card whose title shows the battery percent
 * truncated to a whole number, so 57.8 shows as 57. Tapping the action, guarded against fast
 * double taps, reports the dismissal with BATTERY, set in initViews, as the source module and
 * moduleType as the done mode, then opens BatteryFragment.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.utils.ClickUtils;

public class BatteryAdFragment extends ModuleCard {
    public BatteryAdFragment() {
        super(ModuleCard.CardStyle.WHITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setIcon(R.mipmap.advertise_battery);
        setCardTitle(String.format(getString(R.string.ad_battery_title), Float.valueOf(BatteryMonitor.getInstance().getBatteryPercent()).intValue()));
        setTitleColor(0xFFFCA301);
        setLabel(getString(R.string.ad_battery_label));
        setTip(getString(R.string.ad_battery_tip));
        setButtonText(getString(R.string.ad_battery_btn_optimize_now));
        setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    AdEventTracker.reportAdDismissed(BatteryAdFragment.this, BatteryAdFragment.this.themeMode, BatteryAdFragment.this.moduleType);
                    navigateToDefault(BatteryFragment.class);
                }
            }
        });
        return rootView;
    }

    @Override
    public void initViews() {
        themeMode = ThemeColors.ModuleType.BATTERY;
    }

}
