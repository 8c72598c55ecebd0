package com.tormerio.clean.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppContext;

/**
 * Which apps may be stopped or cleaned, read from their flags.
 */
public class CleanUtils {

    /**
     * An installed app that is not this one, not persistent, and not a system app unless the
     * user updated it.
     */
    public static boolean isCleanable(String packageName) {
        Context context = AppContext.getContext();
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return false;
        }
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if ((info.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) {
            return false;
        }
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
}
