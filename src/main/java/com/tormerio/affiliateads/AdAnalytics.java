package com.tormerio.affiliateads;

import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.c.session.SessionManager;

/**
 * Every event is sent twice: as a plain event and as a categorized event under "libAffiliateAds".
 */
public class AdAnalytics {
    private static final String MODULE_NAME = "libAffiliateAds";

    private static String getCountryCode() {
        return SessionManager.getInstance().getCountryCode();
    }

    /**
     * Joins with underscores: ("Vendor", "v", "country", "US") gives "Vendor_v_country_US". No
     * arguments give null.
     */
    private static String joinParams(String... params) {
        if(params.length == 0) {
            return null;
        }
        String key = "";
        boolean first = true;
        for (String item : params) {
            if(first) {
                first = false;
            } else {
                key = key + "_";
            }
            key = key + item;
        }

        return key;
    }

    /**
     * keyValues go to the plain event as given, and are also joined into a single label for the
     * categorized event.
     */
    private static void logEvent(String eventId, String... keyValues) {
        Analytics.logEvent(eventId, keyValues);
        Analytics.logCategorizedEvent(MODULE_NAME, "AffiliateAds", eventId, joinParams(keyValues), null, null, null);
    }

    /**
     * Enter AppWall
     */
    public static void logAppWallEnter() {
        logEvent("AppWall_enter");
    }

    /**
     * Native ads rendered.
     * @param vendorName the vendor name
     */
    public static void logNativeAdViewed(String vendorName) {
        logEvent("NativeAds_Viewed", "Vendor", vendorName, "country", getCountryCode());
    }

    /**
     * Item of S2C ads vendor viewed, logged once per ad
     * @param ad the viewed ad
     * @param group the position of the ad
     */
    public static void logVendorViewed(S2CAd ad, String group) {
        // The marker is stored on the ad object itself, so each ad is logged once for as long as
        // that object lives.
        if (!ad.getExternProperty("isRecordViewed").equals("true")) {
            ad.putExternProperty("isRecordViewed", "true");
            logEvent("S2C_Vendor_Viewed", ad.getVendor().name(), group, "country", getCountryCode());
        }
    }

    /**
     * Item of S2C ads vendor clicked.
     * @param vendorName the vendor name
     * @param group the group of item
     */
    public static void logVendorClicked(String vendorName, String group) {
        logEvent("S2C_Vendor_Clicked", vendorName, group);
    }

    /**
     * Load more ads vendor
     * @param result "success" or "failure"
     * @param group vendor index
     */
    public static void logLoadMore(String result, String group) {
        logEvent("S2C_Load_More", result, group);
    }

    /**
     * Residence time
     * @param milliSeconds stay time in milliseconds
     */
    public static void logResidenceTime(long milliSeconds) {
        // Integer division truncates. 2999 ms gives 2 s, "1-2s"; 5999 ms gives "2-5s"; 10999 ms
        // gives "5-10s". Anything under a second also lands in "1-2s".
        long seconds = milliSeconds / 1000;
        String range;
        if(seconds <= 2) {
            range = "1-2s";
        } else if(seconds <= 5) {
            range = "2-5s";
        } else if(seconds <= 10) {
            range = "5-10s";
        } else {
            range = "10s-";
        }
        logEvent("Residence_Time", "time", range);
    }

    /**
     * Number of native ads
     */
    public static void logNativeAdCount(int count) {
        logEvent("NativeAds_Number", "num", String.valueOf(count));
    }

    /**
     * All information repeat event.
     * @param vendorName vendor's name
     */
    public static void logAllRepeat(String vendorName) {
        logEvent("All_Repeat", "Vendor", vendorName);
    }

    /**
     * The app with the ad's package name is already installed
     * @param packageName the package name
     */
    public static void logInstallRepeat(String packageName) {
        logEvent("Install_Repeat", "packageName", packageName);
    }

    /**
     * The ad shares the same packageName with other ads
     * @param packageName the package name
     * @param vendorName the vendor name
     */
    public static void logPackageNameRepeat(String packageName, String vendorName) {
        logEvent("PackageName_Repeat", "packageName", packageName, "Vendor", vendorName);
    }

    /**
     * Result of getting colors
     * @param result the result
     */
    public static void logGetColor(String result) {
        logEvent("Get_Color", "result", result);
    }

    /**
     * Result of getting the advertising id
     * @param result the result
     */
    public static void logGetAdvertisingId(String result) {
        logEvent("Get_AdvertisingId", "result", result);
    }
}
