package com.ralrilin.booster.boost.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A module's preference file and app lists: the user's exclude list (kept in the file), the
 * installed launchable apps, and the lists the remote config gives under
 * Application/&lt;moduleName&gt; (CandidateList, IncludeList, WhiteList, FixedList,
 * RecommendedList, FixedWhiteList). Every list returned may be changed by the caller.
 */
public class BasePreferences {

    private static final String KEY_EXCLUDED_APPS = "ExcludedApps";

    protected final String prefsName;
    protected final String moduleName;

    public BasePreferences(String prefsName, String moduleName) {
        this.prefsName = prefsName;
        this.moduleName = moduleName;
    }

    private Preferences preferences() {
        return Preferences.getInstance(MBApplication.getContext(), prefsName);
    }

    public List<String> getExcludedApps() {
        String saved = preferences().getString(KEY_EXCLUDED_APPS, "");
        List<String> apps = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            apps.addAll(Arrays.asList(saved.split(",")));
        }
        return apps;
    }

    /**
     * @return true when the list changed
     */
    public synchronized boolean addToExcludeList(String pkg) {
        List<String> apps = getExcludedApps();
        if (apps.contains(pkg)) {
            return false;
        }
        apps.add(pkg);
        preferences().putString(KEY_EXCLUDED_APPS, TextUtils.join(",", apps));
        return true;
    }

    /**
     * @return true when the list changed
     */
    public synchronized boolean removeFromExcludeList(String pkg) {
        List<String> apps = getExcludedApps();
        if (!apps.remove(pkg)) {
            return false;
        }
        preferences().putString(KEY_EXCLUDED_APPS, TextUtils.join(",", apps));
        return true;
    }

    /**
     * Packages of the installed apps that have a launcher entry, this app left out.
     */
    public List<String> getInstalledApps() {
        PackageManager pm = MBApplication.getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        packages.remove(MBApplication.getContext().getPackageName());
        return new ArrayList<>(packages);
    }

    /**
     * The list without repeats, this app and packages that are not installed.
     */
    public List<String> filterPackages(List<String> packages) {
        PackageManager pm = MBApplication.getContext().getPackageManager();
        String self = MBApplication.getContext().getPackageName();
        List<String> result = new ArrayList<>();
        for (String pkg : new LinkedHashSet<>(packages)) {
            if (pkg == null || pkg.equals(self)) {
                continue;
            }
            try {
                pm.getApplicationInfo(pkg, 0);
                result.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return result;
    }

    public List<String> getCandidateList() {
        return getConfigList("CandidateList");
    }

    public List<String> getIncludedApps() {
        return getConfigList("IncludeList");
    }

    public List<String> getWhiteList() {
        return getConfigList("WhiteList");
    }

    public List<String> getFixedList() {
        return getConfigList("FixedList");
    }

    public List<String> getRecommendedList() {
        return getConfigList("RecommendedList");
    }

    public List<String> getFixedWhiteList() {
        return getConfigList("FixedWhiteList");
    }

    private List<String> getConfigList(String name) {
        List<String> list = new ArrayList<>();
        for (Object item : HSConfig.getList("Application", moduleName, name)) {
            list.add(String.valueOf(item));
        }
        return list;
    }
}
