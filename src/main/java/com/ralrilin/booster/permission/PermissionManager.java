/*
 * Checks and requests three Android permissions for this app: an enabled accessibility service,
 * drawing overlays, and usage-stats access. The two instance request methods open the matching
 * system settings screen, show a floating tip through FloatWindowManager, then poll with a
 * periodic HandlerTimer until the permission shows up. On success they log analytics events,
 * notify the session tracker, and either run a callback or restart the app. Both request methods
 * share the same two timer fields on the singleton, so starting either one cancels polling left
 * over from the other. The static checks need no instance and may be called from anywhere.
 */
package com.ralrilin.booster.permission;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.tormerio.app.framework.ActivityTracker;
import com.tormerio.commons.utils.Logger;
import com.tormerio.clean.service.acc.BoostAccessibilityService;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.common.HandlerTimer;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton; the timer fields hold the one active polling loop and its timeout,
 * whichever permission is being requested.
 */
public class PermissionManager {
    /**
     * Fetched once from the application context in the constructor and used only to register the
     * state listener; the static check fetches its own manager.
     */
    private AccessibilityManager accessibilityManager;

    private static PermissionManager instance;

    /**
     * Delayed task (120000L) that stops the polling loop if the user never grants the permission.
     */
    private HandlerTimer checkTimeoutTimer;

    /**
     * Periodic poll started by either request method; the name is shared by the usage-access flow
     * too.
     */
    private HandlerTimer accessibilityTimer;

    /**
     * Synchronized so two threads cannot each build an instance and register the accessibility
     * listener twice.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private PermissionManager() {
        accessibilityManager = (AccessibilityManager) MBApplication.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        registerAccessibilityListener();
    }

    /**
     * The listener only logs state changes; the grant is actually detected by polling in the
     * request methods, not here.
     */
    private void registerAccessibilityListener() {
        AccessibilityManagerCompat.addAccessibilityStateChangeListener(accessibilityManager, new AccessibilityManagerCompat.AccessibilityStateChangeListenerCompat() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                Logger.debug("onAccessibilityStateChanged:" + enabled + " MBApplication.isRunningForeground():" + ActivityTracker.isSessionActive());
            }
        });
    }

    /**
     * Does nothing beyond cancelling old timers when accessibility is already enabled, so the
     * callback is not run in that case.
     */
    public void requestAccessibilityPermission(final Runnable callback) {
        if (accessibilityTimer != null) {
            accessibilityTimer.cancel();
            accessibilityTimer = null;
        }

        if (checkTimeoutTimer != null) {
            checkTimeoutTimer.cancel();
            checkTimeoutTimer = null;
        }

        if (!isAccessibilityEnabled()) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
            // required.
            MBApplication.getContext().startActivity(intent);
            FloatWindowManager.getInstance().showAccessibilityTip(0);
            // Each tick re-checks the permission; on the first positive result it stops both
            // timers before anything else so the success path runs once.
            accessibilityTimer = HandlerTimer.schedulePeriodic(1000, new Runnable() {
                @Override
                public void run() {
                    Logger.debug("checkSettingTimer running :" + isAccessibilityEnabled());
                    if (isAccessibilityEnabled()) {
                        Logger.debug("checkSettingTimer " + accessibilityTimer);
                        if (accessibilityTimer != null) {
                            accessibilityTimer.cancel();
                            accessibilityTimer = null;
                        }
                        if (checkTimeoutTimer != null) {
                            checkTimeoutTimer.cancel();
                            checkTimeoutTimer = null;
                        }
                        Map<String, String> eventAttributes = new ArrayMap<>();
                        eventAttributes.put("Times", String.valueOf(BatteryPrefs.getInstance().getAlertShowCount()));
                        com.tormerio.app.analytics.Analytics.logEvent("BatteryDetail_Accessibility_Authorize_Success", eventAttributes);
                        Analytics.logEvent("Battery", "Detail_Accessibility_Authorize_Success", "Times_" + BatteryPrefs.getInstance().getAlertShowCount());

                        // With no callback the app restarts instead, presumably so the newly
                        // enabled service state is picked up from a fresh start.
                        if (callback != null) {
                            callback.run();
                        } else {
                            SystemUtils.restartApp(false);
                        }
                        MBApplication.sessionTracker.sendNotification("PERMISSION_ACCESSIBILITY_GRANTED");
                    }
                }
            }, 2000);

            // Only stops the poll; the tip window and settings screen are left as they are.
            checkTimeoutTimer = HandlerTimer.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accessibilityTimer != null) {
                        accessibilityTimer.cancel();
                        accessibilityTimer = null;
                    }
                }
            }, 120000L);
        }
    }

    /**
     * Two independent checks: first any enabled FEEDBACK_GENERIC service whose package equals this
     * app's (API 18 and up only), then, if that found nothing, the secure settings string on every
     * API level.
     */
    public static boolean isAccessibilityEnabled() {
        boolean accessibilityEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) MBApplication.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<AccessibilityServiceInfo> infos = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
                if (infos != null && !infos.isEmpty()) {
                    for (AccessibilityServiceInfo info : infos) {
                        if (info != null) {
                            ResolveInfo resolveInfo = info.getResolveInfo();
                            if (resolveInfo != null) {
                                ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                                // Matches on package alone, so any accessibility service declared
                                // by this app counts, not only a specific class.
                                if (serviceInfo != null && !TextUtils.isEmpty(serviceInfo.packageName) && MBApplication.getContext().getPackageName().equals(serviceInfo.packageName)) {
                                    accessibilityEnabled = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!accessibilityEnabled) {
            accessibilityEnabled = isAccessibilityServiceEnabledInSettings();
        }
        Logger.debug("accessibilityEnabled:" + accessibilityEnabled);
        return accessibilityEnabled;
    }

    /**
     * Parses the colon-separated setting, for example "pkg/com.x.Svc:other/.Svc", unflattening
     * each entry and requiring both this package and the BoostAccessibilityService class name; a
     * short form like ".Svc" is expanded against its package by ComponentName.
     */
    private static boolean isAccessibilityServiceEnabledInSettings() {
        String enabledServicesSetting = android.provider.Settings.Secure.getString(MBApplication.getContext().getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // A null or empty setting means no services are enabled.
        if (TextUtils.isEmpty(enabledServicesSetting)) {
            return false;
        }

        String packageName = MBApplication.getContext().getPackageName();
        String className = BoostAccessibilityService.class.getName();

        String[] components = enabledServicesSetting.split(":");
        if (components != null && components.length > 0) {
            for (String component : components) {
                if (!TextUtils.isEmpty(component)) {
                    ComponentName enabledService = ComponentName.unflattenFromString(component);
                    if (enabledService != null) {
                        String enabledPackage = enabledService.getPackageName();
                        String enabledClass = enabledService.getClassName();
                        if (packageName.equals(enabledPackage) && className.equals(enabledClass)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Below Android M overlays need no runtime grant, so the result is true; an exception from the
     * check is also treated as granted.
     */
    public static boolean canDrawOverlays() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result = Settings.canDrawOverlays(MBApplication.getContext());
            } catch (Exception e) {
                result = true;
            }
        }
        Logger.debug("isCanDrawOverlays:" + result);
        return result;
    }

    /**
     * The toast appears only when canDrawOverlays is false, which can happen only on M and up, so
     * the settings screen always opens with it.
     */
    public static void requestOverlayPermission() {
        if (!PermissionManager.canDrawOverlays()) {
            Toast.makeText(MBApplication.getContext(), MBApplication.getContext().getString(R.string.txt_enable_draw_overlays_permission_tip), Toast.LENGTH_LONG).show();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                MBApplication.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Before Lollipop there is no usage-access setting, so access counts as granted. If no
     * activity can handle the usage-access settings intent, it is also treated as granted since
     * the user has nowhere to grant it.
     */
    public static boolean isUsageAccessGranted() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            granted = false;
            try {
                PackageManager packageManager = MBApplication.getContext().getPackageManager();
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                granted = list.size() == 0;
                if (!granted) {
                    AppOpsManager appOpsManager = (AppOpsManager) MBApplication.getContext().getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), MBApplication.getContext().getPackageName());
                    // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED both give false.
                    granted = mode == AppOpsManager.MODE_ALLOWED;
                }
            } catch (Exception e) {
                // On any exception the result stays false, so a failing lookup reads as not
                // granted.
                Logger.debug("exception:" + e.getMessage());
            }
        }

        return granted;
    }

    public void requestUsageAccess() {

        // Any earlier polling loop and timeout are cancelled first.
        if (accessibilityTimer != null) {
            accessibilityTimer.cancel();
            accessibilityTimer = null;
        }

        if (checkTimeoutTimer != null) {
            checkTimeoutTimer.cancel();
            checkTimeoutTimer = null;
        }

        // Already-granted access, or an API level below Lollipop, leaves nothing scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isUsageAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            MBApplication.getContext().startActivity(intent);
            FloatWindowManager.getInstance().showAccessibilityTip(1);
            // Unlike the accessibility flow there is no callback: success always schedules a
            // cleaner check, notifies the tracker and restarts the app.
            accessibilityTimer = HandlerTimer.schedulePeriodic(1000, new Runnable() {
                @Override
                public void run() {
                    if (isUsageAccessGranted()) {
                        if (accessibilityTimer != null) {
                            accessibilityTimer.cancel();
                            accessibilityTimer = null;
                        }

                        Map<String, String> eventAttributes = new ArrayMap<>();
                        eventAttributes.put("Times", String.valueOf(BoostPrefs.getMemoryAlertCount()));
                        com.tormerio.app.analytics.Analytics.logEvent("UsageAuthorize_Success", eventAttributes);
                        Analytics.logEvent("Alert", "UsageAuthorize_Success", "Times_" + BoostPrefs.getMemoryAlertCount());

                        MBApplication.cleanerManager.scheduleCheck();
						MBApplication.sessionTracker.sendNotification("PERMISSION_USAGE_ACCESS_GRANTED");

						SystemUtils.restartApp(false);
                    }
                }
            }, 2000);

            // Stops the poll if access is not granted before the 120000L delay elapses.
            checkTimeoutTimer = HandlerTimer.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accessibilityTimer != null) {
                        accessibilityTimer.cancel();
                        accessibilityTimer = null;
                    }
                }
            }, 120000L);
        }
    }
}
