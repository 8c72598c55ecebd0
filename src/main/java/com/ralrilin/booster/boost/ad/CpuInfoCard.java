/*
 * Shows the CPU model, core count, clock range and maximum frequency on a card. A tap, unless it
 * comes too soon after a previous one, only logs analytics events and opens nothing.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.hardware.CpuInfo;
import com.ralrilin.booster.utils.ClickUtils;

public class CpuInfoCard extends BaseAdFragment {
    private TextView modelText;
    private TextView coresText;
    private TextView clockRangeText;
    private TextView freqText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_cpu_info_card, container, false);
        modelText = (TextView) rootView.findViewById(R.id.cpu_model);
        coresText = (TextView) rootView.findViewById(R.id.cpu_cores);
        clockRangeText = (TextView) rootView.findViewById(R.id.cpu_clock_range);
        freqText = (TextView) rootView.findViewById(R.id.cpu_freq);
        // A new CpuInfo is built each time the view is created, so the values are read again
        // whenever the card's view is rebuilt.
        CpuInfo cpuInfo = new CpuInfo();
        // String.valueOf turns the core count and the range into text before they reach setText.
        coresText.setText(String.valueOf(cpuInfo.getCoreCount()));
        modelText.setText(cpuInfo.getModel());
        freqText.setText(cpuInfo.getMaxFreq());
        clockRangeText.setText(String.valueOf(cpuInfo.getFreqRange()));
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    Analytics.logEvent("Ad_InfoCPU_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("Ad", "InfoCPU_Clicked");
                }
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
