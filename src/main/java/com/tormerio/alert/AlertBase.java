package com.tormerio.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.tormerio.app.alerts.api.Alertable;
import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.activity.DialogHost;
import com.tormerio.commons.utils.ConfigUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class AlertBase implements Alertable {

    String alertName;
    protected Map<String, ?> config;
    protected Map<String, ?> alertConfig;
    // When set, the alert is always shown through AlertActivity instead of a dialog on the current activity
    boolean activityOnly = false;

    private boolean shown;

    AlertBase(String alertName) {

        this.alertName = alertName;
    }

    /**
     * A null config counts as empty, just like a map with no entries
     */
    boolean isConfigEmpty() {

        return config == null || config.isEmpty();
    }

    void setConfig(Map<String, ?> config) {

        this.config = config;
        this.alertConfig = ConfigUtils.getMap(this.config, "Alert");
    }

    void setShown(boolean shown) {

        this.shown = shown;
    }

    @Override
    public boolean isShown() {

        return shown;
    }

    @Override
    public void show() {

        Activity activity = ActivityTracker.getCurrentActivity();
        // With no current activity, or when activityOnly is set, the alert opens AlertActivity
        // instead; NEW_TASK is required because it starts from the application context
        if (activityOnly || activity == null) {
            Intent intent = new Intent(AppContext.getContext(), AlertActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AlertName", alertName);
            AppContext.getContext().startActivity(intent);
        } else {
            AlertDialog alertDialog = new AlertDialogBuilder(activity, false).create(alertName, 1, null);
            // A null dialog means nothing is shown
            if (alertDialog != null) {
                // The current activity must implement DialogHost, or this cast throws
                DialogHost dialogHost = (DialogHost) activity;
                dialogHost.showDialog(alertDialog);
            }
        }
    }

    // Returns the regional condition block matching the device country, or the default block
    Map<String, ?> getRegionConditions() {

        // The first Regional map whose Regions list holds the device country wins, e.g. "US";
        // entries that are not maps are skipped
        Map<String, ?> regionConditions = null;
        String country = Locale.getDefault().getCountry();
        Map<String, ?> conditions = ConfigUtils.getMap(config, "Conditions");
        if (conditions != null) {
            List regionals = ConfigUtils.getList(conditions, "Regional");
            if (regionals != null) {
                for (Object regional : regionals) {
                    if (regional instanceof Map) {
                        regionConditions = (Map<String, ?>) regional;
                        List regions = ConfigUtils.getList(regionConditions, "Regions");
                        if (regions != null && regions.contains(country)) {
                            return regionConditions;
                        }
                    }
                }
            }
            // Without a match, this falls back to Default; it returns null when there is no
            // Conditions map
            regionConditions = ConfigUtils.getMap(conditions, "Default");
        }
        return regionConditions;
    }

}
