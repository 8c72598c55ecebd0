package com.tormerio.alert;

import com.tormerio.commons.config.HSConfig;

import java.util.Map;

/**
 * Shows the framework's alerts: each alert named in the config is shown at most once, when its
 * condition holds; one alert a call.
 */
public class AlertManager {

    private static AlertBase[] alerts;

    /**
     * The config of the named alert: libAlert/Alerts/&lt;name&gt;.
     */
    static Map<String, ?> getConfig(String alertName) {
        return HSConfig.getMap("libAlert", "Alerts", alertName);
    }

    public static void showAlerts() {
        if (alerts == null) {
            alerts = new AlertBase[]{new FirstLaunchAlert(), new UpdateAlert()};
        }
        for (AlertBase alert : alerts) {
            alert.setConfig(getConfig(alert.alertName));
            if (!alert.isConfigEmpty() && !alert.isShown() && alert.shouldShow()) {
                alert.setShown(true);
                alert.show();
                return;
            }
        }
    }
}
