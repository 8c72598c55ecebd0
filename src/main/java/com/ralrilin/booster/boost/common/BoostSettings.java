package com.ralrilin.booster.boost.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.config.ThresholdConfig;

/**
 * The CPU cooler's saved state, in the "BoostSettings" preference file: when the CPU was last
 * cooled (it needs cooling again once ThresholdConfig.defaultThreshold seconds have passed) and
 * the core count, threshold and app count of the last cooling.
 */
public class BoostSettings {

    private static final String PREFS_NAME = "BoostSettings";
    private static final String KEY_LAST_CPU_BOOST_TIME = "last_cpu_boost_time";
    private static final String KEY_CORE_COUNT = "core_count";
    private static final String KEY_THRESHOLD = "threshold";
    private static final String KEY_CPU_USAGE = "cpu_usage";

    private static SharedPreferences prefs() {
        return MBApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True while the CPU needs cooling: its last cooling is older than the threshold.
     */
    public static boolean isCpuBoosted() {
        return System.currentTimeMillis() - getLastCpuBoostTime() > ThresholdConfig.defaultThreshold * 1000L;
    }

    public static void markCpuBoosted() {
        prefs().edit().putLong(KEY_LAST_CPU_BOOST_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastCpuBoostTime() {
        return prefs().getLong(KEY_LAST_CPU_BOOST_TIME, 0L);
    }

    public static void setCoreCount(int coreCount) {
        prefs().edit().putInt(KEY_CORE_COUNT, coreCount).apply();
    }

    public static void setThreshold(int threshold) {
        prefs().edit().putInt(KEY_THRESHOLD, threshold).apply();
    }

    /**
     * The number of apps the last cooling stopped.
     */
    public static int getCpuUsage() {
        return prefs().getInt(KEY_CPU_USAGE, 0);
    }

    public static void setCpuUsage(int used) {
        prefs().edit().putInt(KEY_CPU_USAGE, used).apply();
    }
}
