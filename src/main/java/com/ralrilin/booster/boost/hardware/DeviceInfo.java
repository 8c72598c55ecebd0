/*
 * Holds the single process-wide DeviceInfo, which bundles the CPU, memory, camera, GPU and display
 * readers with the device's manufacturer and model. Field initializers build the five readers,
 * each starting its own loading, before the private constructor runs refreshBuildInfo. getInstance
 * creates the instance lazily under the class lock.
 */
package com.ralrilin.booster.boost.hardware;

import android.os.Build;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.device.hardware.profile.DeviceProfile;

public class DeviceInfo extends HardwareBase {

    private String manufacturer = Build.MANUFACTURER;
    private String model = Build.MODEL;
    private String brand = Build.BRAND;
    private String hardware = Build.MODEL;
    private String device = Build.DEVICE;

    public CpuInfo cpu = new CpuInfo();
    public MemoryInfo memory = new MemoryInfo();
    public CameraInfo camera = new CameraInfo();
    public GpuInfo gpu = new GpuInfo();
    public DisplayInfo display = new DisplayInfo();

    public static DeviceInfo instance;
    public synchronized static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo(){
        refreshBuildInfo();
    }

    public void refreshBuildInfo() {
        hardware = DeviceProfile.getName();
        DeviceProfile.DeviceSnapshot snapshot = DeviceProfile.getSnapshot(MBApplication.getContext());
        hardware = snapshot.name;
        manufacturer = snapshot.manufacturer;
        model = snapshot.model;
        device = snapshot.device;
        // The snapshot read above fills the fields at once; this listener later overwrites them
        // with the snapshot the request delivers.
        DeviceProfile.with(MBApplication.getContext()).request(new DeviceProfile.SnapshotListener() {
            @Override
            public void onSnapshot(DeviceProfile.DeviceSnapshot snapshot, Exception ex) {
                manufacturer = snapshot.manufacturer;
                hardware = snapshot.name;
                model = snapshot.model;
                device = snapshot.device;
            }
        });
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
