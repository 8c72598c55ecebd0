package com.ralrilin.booster.utils;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.boost.common.BasePreferences;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.memory.MemoryPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Facts about the installed and running apps, from PackageManager, ActivityManager and
 * UsageStatsManager (the last answers only once usage access is granted).
 */
public class AppUtils {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long FOREGROUND_LOOKBACK = 10 * 60 * 1000L;
    private static final int TOP_APP_COUNT = 5;

    private static Context context() {
        return MBApplication.getContext();
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context().getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo info = context().getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The label of the app, or its package name when it is not installed.
     */
    public static String getAppLabel(String packageName) {
        PackageManager pm = context().getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The icon of the app, or null when it is not installed.
     */
    public static Drawable getAppIcon(String packageName) {
        try {
            return context().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The icon of the app an APK file holds, or null when the file cannot be read.
     */
    public static Drawable getFileIcon(String apkPath) {
        PackageManager pm = context().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo.loadIcon(pm);
    }

    /**
     * The package of the app last brought to the foreground in the last ten minutes, or "".
     */
    public static String getForegroundPackage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return "";
        }
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - FOREGROUND_LOOKBACK, now);
        String foreground = "";
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }

    /**
     * The packages of the home screen apps.
     */
    public static List<String> getLauncherPackages() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : context().getPackageManager().queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return new ArrayList<>(packages);
    }

    /**
     * The apps with a running process or service, this app left out, each with its pids.
     */
    public static List<BoostItemData> getRunningApps() {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        List<String> packages = new ArrayList<>();
        List<List<Integer>> pids = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                String[] names = process.pkgList;
                if (names == null || names.length == 0) {
                    names = new String[]{process.processName.split(":")[0]};
                }
                for (String name : names) {
                    addPid(packages, pids, name, process.pid);
                }
            }
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                addPid(packages, pids, service.service.getPackageName(), service.pid);
            }
        }
        String self = context().getPackageName();
        List<BoostItemData> apps = new ArrayList<>();
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).equals(self)) {
                continue;
            }
            BoostItemData item = new BoostItemData(packages.get(i));
            int[] array = new int[pids.get(i).size()];
            for (int j = 0; j < array.length; j++) {
                array[j] = pids.get(i).get(j);
            }
            item.setPids(array);
            apps.add(item);
        }
        return apps;
    }

    private static void addPid(List<String> packages, List<List<Integer>> pids, String packageName, int pid) {
        int index = packages.indexOf(packageName);
        if (index < 0) {
            packages.add(packageName);
            pids.add(new ArrayList<Integer>());
            index = packages.size() - 1;
        }
        if (pid > 0 && !pids.get(index).contains(pid)) {
            pids.get(index).add(pid);
        }
    }

    /**
     * The battery scan's candidates: the apps running or used in the last day, this app left
     * out; those BatteryPrefs would optimize start checked.
     */
    public static List<BoostItemData> getRecentApps() {
        Set<String> packages = new LinkedHashSet<>();
        for (BoostItemData item : getRunningApps()) {
            packages.add(item.getPackageName());
        }
        for (UsageStats stats : getDailyUsage()) {
            packages.add(stats.getPackageName());
        }
        packages.remove(context().getPackageName());
        List<String> toOptimize = BatteryPrefs.getInstance().getAppsToOptimize();
        List<BoostItemData> apps = new ArrayList<>();
        for (String pkg : packages) {
            if (!isAppInstalled(pkg)) {
                continue;
            }
            BoostItemData item = new BoostItemData(pkg);
            item.setIsChecked(toOptimize.contains(pkg));
            apps.add(item);
        }
        return apps;
    }

    /**
     * The packages used longest in the foreground over the last day, most used first.
     */
    public static List<String> getTopApps() {
        List<UsageStats> usage = getDailyUsage();
        Collections.sort(usage, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                return Long.compare(rhs.getTotalTimeInForeground(), lhs.getTotalTimeInForeground());
            }
        });
        List<String> top = new ArrayList<>();
        for (UsageStats stats : usage) {
            if (top.size() == TOP_APP_COUNT) {
                break;
            }
            if (!top.contains(stats.getPackageName()) && !stats.getPackageName().equals(context().getPackageName())) {
                top.add(stats.getPackageName());
            }
        }
        return top;
    }

    private static List<UsageStats> getDailyUsage() {
        List<UsageStats> used = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return used;
        }
        UsageStatsManager usm = (UsageStatsManager) context().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DAY, now);
        if (stats != null) {
            for (UsageStats item : stats) {
                if (item.getTotalTimeInForeground() > 0 && item.getLastTimeUsed() >= now - DAY) {
                    used.add(item);
                }
            }
        }
        return used;
    }

    /**
     * Minutes since the battery was last optimized.
     */
    public static long getIdleMinutes() {
        return (System.currentTimeMillis() - BoostPrefs.getLastBatteryOptimizeTime()) / (60 * 1000L);
    }

    /**
     * Every installed app, this app left out.
     */
    public static List<BoostItemData> getInstalledApps() {
        List<BoostItemData> apps = new ArrayList<>();
        String self = context().getPackageName();
        for (ApplicationInfo info : context().getPackageManager().getInstalledApplications(0)) {
            if (!info.packageName.equals(self)) {
                apps.add(new BoostItemData(info.packageName));
            }
        }
        return apps;
    }

    /**
     * The installed apps on the memory boost's ignore list.
     */
    public static List<BoostItemData> getAppList() {
        return toItems(MemoryPrefs.getInstance().getExcludedApps());
    }

    /**
     * The installed apps on the battery saver's ignore list.
     */
    public static List<BoostItemData> getAppItemList() {
        return toItems(BatteryPrefs.getInstance().getExcludedApps());
    }

    /**
     * The launchable apps that can be added to the memory boost's ignore list.
     */
    public static List<BoostItemData> getBoostItemList() {
        return getAddableApps(MemoryPrefs.getInstance());
    }

    /**
     * The launchable apps that can be added to the battery saver's ignore list.
     */
    public static List<BoostItemData> getItemList() {
        return getAddableApps(BatteryPrefs.getInstance());
    }

    private static List<BoostItemData> getAddableApps(BasePreferences prefs) {
        List<String> packages = prefs.getInstalledApps();
        packages.removeAll(prefs.getExcludedApps());
        return toItems(packages);
    }

    private static List<BoostItemData> toItems(List<String> packages) {
        List<BoostItemData> items = new ArrayList<>();
        for (String pkg : packages) {
            if (isAppInstalled(pkg)) {
                items.add(new BoostItemData(pkg));
            }
        }
        return items;
    }
}
