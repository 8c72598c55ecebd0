package com.ralrilin.booster.boost.cpu;

import java.io.File;

/**
 * Overall CPU usage from /proc/stat and the core plan applied after a cool-down.
 */
public class CpuUsageUtils {

    private static long lastTotal;
    private static long lastIdle;

    /**
     * Busy share of CPU time in percent (0-100) since the previous call; the first call measures
     * since boot. 0 where /proc/stat is not readable (Android 8 and later deny it to apps).
     */
    public static synchronized float getCpuUsage() {
        String line = CpuUsageMonitor.readLine(new File("/proc/stat"));
        if (line == null || !line.startsWith("cpu ")) {
            return 0f;
        }
        String[] fields = line.trim().split("\\s+");
        long total = 0;
        long idle = 0;
        for (int i = 1; i < fields.length; i++) {
            try {
                long value = Long.parseLong(fields[i]);
                total += value;
                // idle and iowait
                if (i == 4 || i == 5) {
                    idle += value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        long totalDelta = total - lastTotal;
        long idleDelta = idle - lastIdle;
        lastTotal = total;
        lastIdle = idle;
        if (totalDelta <= 0) {
            return 0f;
        }
        return 100f * (totalDelta - idleDelta) / totalDelta;
    }

    /**
     * For the share of running apps left busy (0-1): how many cores that load needs, at least one,
     * and the usage threshold in percent above which the plan no longer holds.
     */
    public static int[] getTargetCoreCounts(float usedRatio) {
        float ratio = Math.max(0f, Math.min(1f, usedRatio));
        int cores = Runtime.getRuntime().availableProcessors();
        int coreCount = Math.max(1, (int) Math.ceil(cores * ratio));
        int threshold = Math.round(100f * coreCount / cores);
        return new int[]{coreCount, threshold};
    }
}
