package com.tormerio.adreport.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * The maker's ad report: each shown or clicked ad is reported to the log under the tag "AdCaffeReport".
 */
public class HSAdCaffeReportManager {

    public enum AdEvent {
        SHOW,
        CLICK
    }

    private static final HSAdCaffeReportManager INSTANCE = new HSAdCaffeReportManager();

    public static HSAdCaffeReportManager getInstance() {
        return INSTANCE;
    }

    public void reportAdEvent(String vendorName, AdEvent event, JSONObject info) {
        Log.i("AdCaffeReport", event + " " + vendorName + " " + info);
    }
}
