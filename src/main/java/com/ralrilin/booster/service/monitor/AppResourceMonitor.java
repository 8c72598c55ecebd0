package com.ralrilin.booster.service.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.settings.tasks.UsageRankDatabase;
import com.ralrilin.booster.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One app's resource sample, written to UsageRankDatabase by report(): its memory (PSS of its
 * processes), the CPU time its processes used since the previous sample and the network traffic
 * of its uid since then. The cumulative CPU time and traffic are stored with each row, so the
 * next sample takes its differences from the latest row.
 */
public class AppResourceMonitor {

    // Linux clock ticks per second, the unit of /proc/<pid>/stat times.
    private static final long TICK_MS = 10;

    private final String packageName;
    private long lastReportTime;

    /**
     * @param category the app's category; the sample does not depend on it
     */
    public AppResourceMonitor(String packageName, int category) {
        this.packageName = packageName;
    }

    public void report() {
        Context context = MBApplication.getContext();
        int[] pids = findPids(context);
        long now = System.currentTimeMillis();

        float memKb = 0;
        if (pids.length > 0) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
            if (infos != null) {
                for (Debug.MemoryInfo info : infos) {
                    if (info != null) {
                        memKb += info.getTotalPss();
                    }
                }
            }
        }
        long totalMemory = SystemUtils.getTotalMemory();
        float memPercent = totalMemory > 0 ? memKb * 1024 * 100 / totalMemory : 0;

        UsageRankDatabase db = UsageRankDatabase.getInstance();
        long cpuTicks = 0;
        for (int pid : pids) {
            cpuTicks += readCpuTicks(pid);
        }
        long cpuTime = Math.max(0, cpuTicks - db.getCategoryTime(packageName)) * TICK_MS;
        float cpuPercent = lastReportTime > 0 && now > lastReportTime ? cpuTime * 100f / (now - lastReportTime) : 0;

        long traffic = readTraffic(context);
        long trafficDelta = Math.max(0, traffic - db.getTrafficTotal(packageName));

        db.insertUsage(packageName, memKb, memPercent, cpuPercent, cpuTime, cpuTicks, traffic, trafficDelta, now);
        lastReportTime = now;
    }

    private int[] findPids(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<Integer> pids = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.split(":")[0].equals(packageName) && process.pid > 0) {
                    pids.add(process.pid);
                }
            }
        }
        int[] array = new int[pids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = pids.get(i);
        }
        return array;
    }

    /**
     * utime + stime of the process, or 0 when its stat file cannot be read.
     */
    private static long readCpuTicks(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/stat"))) {
            String line = reader.readLine();
            if (line == null) {
                return 0;
            }
            // The fields after the ")" that closes the process name start with field 3 (state).
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private long readTraffic(Context context) {
        try {
            int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            return Math.max(0, rx) + Math.max(0, tx);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
