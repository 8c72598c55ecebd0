package com.tormerio.alert;

import com.tormerio.commons.config.HSConfig;

/**
 * Names the user segment the alerts were configured for, reported with each alert shown.
 */
class AlertSegmentProvider {

    private static final AlertSegmentProvider instance = new AlertSegmentProvider();

    static AlertSegmentProvider getInstance() {
        return instance;
    }

    String getSegmentName() {
        return HSConfig.getString("Default", "libAlert", "SegmentName");
    }
}
