package com.ralrilin.booster.boost.cpu;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ralrilin.booster.MBApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU temperature in degrees Celsius, read from the kernel's thermal zones. Called from timer
 * threads as well as the main thread.
 */
public class CpuUsageMonitor {

    private static final String THERMAL_DIR = "/sys/class/thermal";

    /**
     * A zone whose type names the CPU wins; otherwise the first zone with a plausible reading.
     * Where no zone is readable, the battery temperature stands in, and 0 where that is missing too.
     */
    public static float getCpuTemperature() {
        float cpuZone = -1f;
        float anyZone = -1f;
        File[] zones = new File(THERMAL_DIR).listFiles();
        if (zones != null) {
            for (File zone : zones) {
                if (!zone.getName().startsWith("thermal_zone")) {
                    continue;
                }
                float value = toCelsius(readLine(new File(zone, "temp")));
                if (value <= 0f || value > 150f) {
                    continue;
                }
                String type = readLine(new File(zone, "type"));
                if (cpuZone < 0f && type != null && isCpuZone(type.toLowerCase())) {
                    cpuZone = value;
                }
                if (anyZone < 0f) {
                    anyZone = value;
                }
            }
        }
        if (cpuZone > 0f) {
            return cpuZone;
        }
        if (anyZone > 0f) {
            return anyZone;
        }
        return getBatteryTemperature();
    }

    private static boolean isCpuZone(String type) {
        return type.contains("cpu") || type.contains("tsens") || type.contains("soc");
    }

    // Kernels report millidegrees or whole degrees.
    private static float toCelsius(String raw) {
        if (raw == null) {
            return -1f;
        }
        try {
            float value = Float.parseFloat(raw.trim());
            return value > 1000f ? value / 1000f : value;
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    private static float getBatteryTemperature() {
        Intent battery = MBApplication.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0f;
        }
        // Tenths of a degree Celsius.
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine();
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
