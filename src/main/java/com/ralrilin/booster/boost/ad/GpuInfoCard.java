/*
 * Shows the GPU vendor, renderer and clock speed on a card, and logs analytics when the card is
 * tapped. The values come from a new GpuInfo created during onCreateView. loadData is empty, so
 * they are not refreshed afterwards. The clock row is hidden when no clock label is available.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.hardware.GpuInfo;
import com.ralrilin.booster.utils.ClickUtils;

public class GpuInfoCard extends BaseAdFragment {
    private TextView gpuManufacturer;
    private TextView gpuModel;
    private TextView clockSpeed;
    private View clockSpeedLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_gpu_info_card, container, false);
        gpuManufacturer = ((TextView) rootView.findViewById(R.id.gpu_manufacture));
        gpuModel = ((TextView) rootView.findViewById(R.id.gpu_model));
        clockSpeed = ((TextView) rootView.findViewById(R.id.gpu_clock_speed));
        clockSpeedLayout = rootView.findViewById(R.id.gpu_clock_speed_layout);

        GpuInfo gpuInfo = new GpuInfo();

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap for which isFastDoubleClick returns true is ignored, so it logs neither
                // event.
                if (ClickUtils.isFastDoubleClick())
                    return;
                Analytics.logEvent("Ad_InfoGPU_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Ad", "InfoGPU_Clicked");
            }
        });
        gpuManufacturer.setText(gpuInfo.getVendor());
        gpuModel.setText(gpuInfo.getRenderer());
        // The label is trimmed before the emptiness check, so a label made only of whitespace also
        // hides the clock row.
        String clockSpeeds = gpuInfo.getClockLabel().trim();
        // Both branches set the visibility explicitly, so the row's state never depends on the
        // layout default.
        if(TextUtils.isEmpty(clockSpeeds)) {
            clockSpeedLayout.setVisibility(View.GONE);
        } else {
            clockSpeedLayout.setVisibility(View.VISIBLE);
            clockSpeed.setText(clockSpeeds);
        }

        return rootView;
    }

    @Override
    public void loadData() {
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }
}
