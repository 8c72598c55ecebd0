/*
 * Decides whether an ad may be shown on the current screen. It rejects an ad whose app is already
 * installed, and an ad whose title or package name was already accepted. A single shared instance
 * keeps the titles and package names accepted so far. checkConflict reads and extends them and
 * logs one repeat event per rejection. clear empties both sets so a new screen starts with no
 * conflicts.
 */
package com.tormerio.affiliateads;

import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppContext;

import java.util.HashSet;
import java.util.Set;

public class AdConflictChecker {

    /**
     * Outcome of checkConflict; only NOT_CONFLICT records the ad's title and package name.
     */
    public enum ConflictResult {
        NOT_CONFLICT,//no conflict
        CONFLICT,//conflict, have repeat
        PACKAGE_INSTALLED// the package has been installed, cannot be displayed
    }

    private static AdConflictChecker instance;
    private Set<String> packageNames = new HashSet<>();
    private Set<String> titles = new HashSet<>();

    public static AdConflictChecker getInstance() {
        if(instance == null) {
            instance = new AdConflictChecker();
        }
        return instance;
    }

    public void clear() {
        packageNames.clear();
        titles.clear();
    }

    public void addPackageName(String packageName) {
        packageNames.add(packageName);
    }

    public void addTitle(String title) {
        titles.add(title);
    }

    public boolean hasTitle(String title) {
        return titles.contains(title);
    }

    public boolean hasPackageName(String packageName) {
        return packageNames.contains(packageName);
    }

    /**
     * Asks the platform package manager for the package; a NameNotFoundException means it is not
     * installed.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The checks run in a fixed order: installed package, then repeated title, then repeated
     * package name, and the first match decides the result and its logged event. A null package
     * name skips both package checks and is never recorded. Example: two ads both titled "A" with
     * different packages; the first returns NOT_CONFLICT and stores "A", and the second returns
     * CONFLICT.
     */
    public ConflictResult checkConflict(String vendorName, String adTitle, String packageName) {
        if(packageName != null && isPackageInstalled(packageName)) {
            AdAnalytics.logInstallRepeat(packageName);
            return ConflictResult.PACKAGE_INSTALLED;
        } else if(hasTitle(adTitle)) {
            AdAnalytics.logAllRepeat(vendorName);
            return ConflictResult.CONFLICT;
        } else if(packageName != null && hasPackageName(packageName)) {
            AdAnalytics.logPackageNameRepeat(packageName, vendorName);
            return ConflictResult.CONFLICT;
        } else {
            addTitle(adTitle);
            if(packageName != null) {
                addPackageName(packageName);
            }
            return ConflictResult.NOT_CONFLICT;
        }
    }

}
