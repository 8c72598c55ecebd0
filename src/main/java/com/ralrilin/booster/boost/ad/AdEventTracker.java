/*
 * Static helpers that log ad analytics: one measures whole seconds since the session start kept in
 * BoostPrefs, and the other reports an ad card tap that leaves the done page and then prompts for
 * a rating.
 */
package com.ralrilin.booster.boost.ad;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.alarm.ThemeColors.ModuleType;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.utils.Analytics;

public class AdEventTracker {
    /**
     * Elapsed time is truncated to whole seconds and only 2 s or more is logged, so 3700 ms logs
     * "3s" and 1900 ms logs nothing.
     */
    public static void reportAdDisplayTime() {
        long sessionStartTime = BoostPrefs.getSessionStartTime();
        int seconds = (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
        if (seconds > 1) {
            com.tormerio.app.analytics.Analytics.logEvent("Ad_Display_Time", "Time", String.valueOf(seconds) + "s");
        }
    }

    /**
     * The byte count comes from the last memory or junk clean to match doneMode and is 0 for any
     * other mode; a host that is not a HomeActivity throws and the error is only printed.
     */
    public static void reportAdDismissed(BaseFragment baseFragment, ModuleType fromModuleType, ModuleType doneMode) {
        long totalBytes = 0;

        if (doneMode == ModuleType.MEMORY) {
            totalBytes = BoostPrefs.getLastMemoryCleanedSize();
        }

        if (doneMode == ModuleType.JUNK) {
            totalBytes = BoostPrefs.getLastJunkCleanedSize();
        }

        reportAdDisplayTime();

        com.tormerio.app.analytics.Analytics.logEvent(doneMode.name() + "_Done_Dismiss", "Dismiss_Way", "Ad_BackButton_Clicked");
        com.tormerio.app.analytics.Analytics.logEvent("Ad_" + fromModuleType.name() + "_Clicked");

        Analytics.logEvent("Ad", fromModuleType.name() + "_Clicked");

        try {
            if (baseFragment != null) {
                if (baseFragment.getActivity() != null) {
                    ((HomeActivity) baseFragment.getActivity()).showRateAlert(totalBytes, doneMode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
