package com.tormerio.alert;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.version.AlertGate;

class FirstLaunchAlert extends AlertBase {

    FirstLaunchAlert() {

        super("FirstLaunchAlert");
    }

    @Override
    public boolean shouldShow() {

        return AlertGate.isFirstLaunch();
    }

    @Override
    public void show() {

        // The event is logged before showing, so it is recorded even when no dialog gets created
        Analytics.logEvent("HSFirstLaunchAlert_Showed", "AlertSegmentName", AlertSegmentProvider.getInstance().getSegmentName());
        super.show();
    }

}
