package com.tormerio.alert;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.version.AlertGate;
import com.tormerio.commons.utils.ConfigUtils;

import java.util.Random;

class UpdateAlert extends AlertBase {

    UpdateAlert() {

        super("UpdateAlert");
    }

    @Override
    public boolean shouldShow() {

        if (AlertGate.isFirstLaunchSinceUpgrade()) {
            // Probability is a percentage: with 30, draws 0..29 out of 0..99 pass; 100 or more
            // always shows, 0 or less never
            int probability = ConfigUtils.getInteger(getRegionConditions(), 0, new String[]{"Probability"});
            int random = new Random().nextInt(100);
            return random < probability;
        }
        return false;
    }

    @Override
    public void show() {

        Analytics.logEvent("HSUpdateAlert_Showed", "AlertSegmentName", AlertSegmentProvider.getInstance().getSegmentName());
        super.show();
    }

}
