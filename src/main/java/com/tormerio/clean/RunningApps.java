package com.tormerio.clean;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The running apps as ActivityManager shows them: its processes, then its running services.
 */
class RunningApps {

    /**
     * Package name to the pids of its processes.
     */
    static Map<String, List<Integer>> list(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, List<Integer>> running = new LinkedHashMap<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                String[] packages = process.pkgList;
                if (packages == null || packages.length == 0) {
                    packages = new String[]{process.processName.split(":")[0]};
                }
                for (String packageName : packages) {
                    add(running, packageName, process.pid);
                }
            }
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                add(running, service.service.getPackageName(), service.pid);
            }
        }
        running.remove(context.getPackageName());
        return running;
    }

    private static void add(Map<String, List<Integer>> running, String packageName, int pid) {
        List<Integer> pids = running.get(packageName);
        if (pids == null) {
            pids = new ArrayList<>();
            running.put(packageName, pids);
        }
        if (pid > 0 && !pids.contains(pid)) {
            pids.add(pid);
        }
    }

    static int[] toArray(List<Integer> pids) {
        int[] array = new int[pids == null ? 0 : pids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = pids.get(i);
        }
        return array;
    }

    /**
     * The proportional set size of the processes, in bytes.
     */
    static long memoryOf(Context context, int[] pids) {
        if (pids.length == 0) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long size = 0;
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
        if (infos != null) {
            for (Debug.MemoryInfo info : infos) {
                size += info.getTotalPss() * 1024L;
            }
        }
        return size;
    }

    /**
     * The app category of API 26, or -1 (undefined).
     */
    static int categoryOf(Context context, String packageName) {
        if (Build.VERSION.SDK_INT < 26) {
            return -1;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).category;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    static String labelOf(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationLabel(
                    context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
