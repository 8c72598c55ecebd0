/*
 * Fills a card fragment with a one-time snapshot of the device's hardware and OS details, and logs
 * analytics when the card is tapped. Every value is read inside onCreateView from the DeviceInfo
 * singleton, SystemUtils and Build. loadData is empty, so the shown values stay fixed until the
 * view is created again. Camera rows are filled by position in the camera label list.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.hardware.CpuInfo;
import com.ralrilin.booster.boost.hardware.DeviceInfo;
import com.ralrilin.booster.boost.hardware.DisplayInfo;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;

public class DeviceInfoCard extends BaseAdFragment {
    private TextView deviceName;
    private TextView deviceType;
    private TextView cpuName;
    private TextView ramSize;
    private TextView storageSize;
    private TextView resolution;
    private TextView frontCamera;
    private TextView rearCamera;
    private TextView androidVersion;
    private TextView cpuFreq;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view goes into the inherited rootView field, which the click listener below
        // uses and which is returned at the end.
        rootView = inflater.inflate(R.layout.ad_device_card, container, false);
        deviceName = ((TextView) rootView.findViewById(R.id.device_name));
        deviceType = ((TextView) rootView.findViewById(R.id.device_type));
        cpuName = ((TextView) rootView.findViewById(R.id.cpu_name));
        ramSize = ((TextView) rootView.findViewById(R.id.ram_size));
        storageSize = ((TextView) rootView.findViewById(R.id.storage_size));
        resolution = ((TextView) rootView.findViewById(R.id.resolution));
        frontCamera = ((TextView) rootView.findViewById(R.id.front_camera));
        rearCamera = ((TextView) rootView.findViewById(R.id.rear_camera));
        androidVersion = ((TextView) rootView.findViewById(R.id.android_version));
        cpuFreq = ((TextView) rootView.findViewById(R.id.cpu_freq));

        DeviceInfo info = DeviceInfo.getInstance();
        deviceName.setText(info.getManufacturer());
        deviceType.setText(info.getModel());
        androidVersion.setText(Build.VERSION.RELEASE);
        FormattedSize size;
        // The storage total passes through Float and is truncated to a long by longValue().
        // FormattedSize then supplies a value and a unit, which are joined with no space between
        // them.
        size = new FormattedSize(Float.valueOf(SystemUtils.getExternalTotalStorage()).longValue());
        storageSize.setText(size.value+size.unit);
        size = new FormattedSize(Float.valueOf(SystemUtils.getTotalMemory()).longValue());
        ramSize.setText(size.value+size.unit);
        CpuInfo cpu = info.cpu;
        cpuFreq.setText(cpu.getMaxFreq());
        cpuName.setText(cpu.getModel());
        // First entry is the rear camera, the second (if any) the front camera
        ArrayList<String> cameras = info.camera.getResolutionLabels();
        int cameraCount = cameras.size();
        // With zero labels, neither camera text is set and the front row keeps its layout
        // visibility. With one label, only the rear row is filled and the front row is hidden.
        // With two or more, only the first two are shown.
        if(cameraCount > 0) {
            rearCamera.setText(cameras.get(0));
            if(cameraCount > 1) {
                frontCamera.setVisibility(View.VISIBLE);
                frontCamera.setText(cameras.get(1));
            } else {
                frontCamera.setVisibility(View.GONE);
            }
        }
        DisplayInfo displayInfo = info.display;
        resolution.setText(displayInfo.getResolution());
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap for which ClickUtils.isFastDoubleClick returns true is dropped, and no
                // event is logged for it.
                if (ClickUtils.isFastDoubleClick())
                    return;

                // The same click is reported twice: once to the library's single-name event API
                // and once to the app's category/action helper.
                Analytics.logEvent("Ad_DeviceInfo_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Ad", "DeviceInfo_Clicked");

            }
        });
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
