/*
 * Shows a persistent notification whose custom views act as a toolbar (home, boost, battery,
 * Wi-Fi, flashlight, recent apps) and keeps their icons and free-memory readout current. The
 * constructor applies the stored enabled flag through setEnabled, which builds the views with one
 * broadcast PendingIntent per button and registers a receiver for screen, Wi-Fi and battery
 * broadcasts. Those broadcasts and the button clicks come back through handleIntent, which either
 * refreshes all views or runs the matching button action. Each refresh or toggle edits the shared
 * static RemoteViews and reposts the notification under one fixed id, and release cancels that id.
 */
package com.ralrilin.booster.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.device.flashlight.FlashlightManager;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.broadcast.MBBroadcastReceiver;
import com.ralrilin.booster.common.view.SeekCircleProgressBar;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ToastUtils;

import java.lang.reflect.Method;

public class ToolbarNotification {
    /**
     * Shared by every instance; null means the toolbar views have not been built or were dropped
     * by release, and handleIntent rebuilds them in that case.
     */
    private static RemoteViews remoteViews;
    private static Notification notification;
    /**
     * Obtained once at class load from the application context, so the first use of this class
     * needs MBApplication's context to be available.
     */
    private static NotificationManager notificationManager = (NotificationManager) MBApplication.getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Receiver created by registerReceiver and dropped by release; it is the only registration
     * this class can undo.
     */
    private BroadcastReceiver receiver;

    /**
     * With the preference on, this builds and posts the toolbar at once; with it off, it runs
     * release and cancels any leftover notification.
     */
    public ToolbarNotification() {
        setEnabled(BoostPrefs.isNotifyToolbarEnabled());
    }

    /**
     * Only screen on/off, Wi-Fi state and battery changes are subscribed here; the other actions
     * handled in handleIntent arrive through the button PendingIntents or from elsewhere.
     */
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiver = new MBBroadcastReceiver();
        MBApplication.getContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Unregistering twice or after the context has dropped the receiver throws, so the exception
     * is swallowed and the field cleared either way.
     */
    public void release() {
        if (receiver != null) {
            try {
                MBApplication.getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiver = null;
        }

        if (notificationManager != null) {
            // Same id that updateNotification posts under, so this removes the toolbar from the
            // shade.
            notificationManager.cancel(665248);
        }
        remoteViews = null;
        notification = null;
    }

    /**
     * Does nothing while the preference is off, so clicks on a stale notification are ignored
     * after the toolbar is disabled.
     */
    public void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (BoostPrefs.isNotifyToolbarEnabled()) {
            if (remoteViews == null) {
                // Rebuilds the views when the static state was lost, for example after release,
                // before any action touches remoteViews.
                setEnabled(true);
            }
            if (!TextUtils.isEmpty(action)) {
                // System state broadcasts all lead to a full refresh rather than an update of a
                // single icon.
                if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BATTERY_CHANGED) ||
                        action.equals(Intent.ACTION_USER_PRESENT) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    refreshViews();
                } else if (action.equals("ACTION_HOME")) {
                    // Each click action except Wi-Fi is guarded against fast repeated taps, so a
                    // double tap opens the screen once.
                    if (!ClickUtils.isFastDoubleClick()) {
                        SystemUtils.closeSystemDialogs();
                        Analytics.logEvent("Notification_Toggle_Home_Clicked");
                        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Home_Clicked");
                        SystemUtils.startMainActivityWithPage("Notification_Home", true);
                    }
                } else if (action.equals("ACTION_BOOST")) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        SystemUtils.closeSystemDialogs();
                        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Boost_Clicked");
                        MemoryScanner memoryScanner = MemoryScanner.getInstance();
                        // When the scanner reports no boost available, the user only gets an
                        // already-boosted toast instead of the boost window.
                        if (!memoryScanner.isAvailable()) {
                            Analytics.logEvent("Notification_Toggle_Boosted_Clicked");
                            ToastUtils.showAlreadyBoostedToast("Toast_Nofity_Boosted");
                        } else {
                            Analytics.logEvent("Notification_Toggle_Boost_Clicked");
                            FloatWindowManager.getInstance().showNotifyBoost();
                        }
                    }
                } else if (action.equals("ACTION_WIFI")) {
                    // Wi-Fi has no double-tap guard, so two quick taps toggle the radio twice.
                    toggleWifi();
                    Analytics.logEvent("Notification_Toggle_WiFi_Clicked");
                } else if (action.equals("ACTION_CAMERA")) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Camera_Clicked");
                        openCamera();
                    }
                } else if (action.equals("ACTION_BATTERY")) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        SystemUtils.closeSystemDialogs();
                        Analytics.logEvent("Notification_Toggle_Battery_Clicked");
                        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Battery_Clicked");
                        openBatteryPage();
                    }
                } else if (action.equals("ACTION_RECENTAPPS")) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        Analytics.logEvent("Notification_Toggle_Recent_Clicked");
                        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Recent_Clicked");
                        SystemUtils.closeSystemDialogs();
                        // Toggles recent apps through the hidden status bar service
                        try {
                            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                            Method getService = serviceManagerClass.getMethod("getService", String.class);
                            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
                            // The binder's interface descriptor is the name of its interface
                            // class, looked up here so that its first public nested class can
                            // supply asInterface and produce a callable proxy.
                            Class<?> statusBarClass = Class.forName(retbinder.getInterfaceDescriptor());
                            Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, retbinder);
                            Method clearAll = statusBarClass.getMethod("toggleRecentApps");
                            clearAll.setAccessible(true);
                            clearAll.invoke(statusBarObject);
                        } catch (Exception ex) {
                            // Any reflection failure, such as a missing method on this platform
                            // version, is only printed, so the click silently does nothing.
                            ex.printStackTrace();
                        }
                    }
                } else if (action.equals("ACTION_FLASHLIGHT")) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        Analytics.logEvent("Notification_Toggle_Flashlight_Clicked");
                        toggleFlashlight();
                    }
                }
            }
        }
    }

    private void updateNotification() {
        // Builds a fresh Notification each time from the current remoteViews so every edit made
        // before this call is shown.
        notificationManager.notify(665248, buildNotification());
    }

    @SuppressWarnings("deprecation")
    public Notification buildNotification() {
        // Below API 16 the priority constant is unavailable, so a literal value is passed instead.
        int priority = Build.VERSION.SDK_INT >= 16 ? Notification.PRIORITY_MAX : 64;
        // Ongoing keeps the notification from being swiped away, and setWhen(0) keeps a timestamp
        // out of the custom layout.
        Notification n = new NotificationCompat.Builder(MBApplication.getContext())
                .setOngoing(true)
                .setSmallIcon(R.mipmap.notificaiton_icon)
                .setPriority(priority)
                .setContent(remoteViews)
                .setContentIntent(createActionIntent("ACTION_HOME"))
                .setWhen(0)
                .build();
        // Below API 14 the custom-view notification is replaced by a plain title and text one,
        // leaving only the tap-to-home intent.
        if (Build.VERSION.SDK_INT < 14) {
            n = new NotificationCompat.Builder(MBApplication.getContext())
                    .setSmallIcon(R.mipmap.app_icon)
                    .setWhen(0)
                    .setContentIntent(createActionIntent("ACTION_HOME"))
                    .setContentTitle(MBApplication.getContext().getString(R.string.notify_toolbar_old_title))
                    .setContentText(MBApplication.getContext().getString(R.string.notify_toolbar_old_tip))
                    .build();
        }
        return n;
    }

    /**
     * All button intents share request code 1000 but differ in action, so each action yields its
     * own PendingIntent; flags 0 reuse an existing matching one.
     */
    private PendingIntent createActionIntent(String actionName) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(MBApplication.getContext(), MBBroadcastReceiver.class);
        intent.setAction(actionName);
        pendingIntent = PendingIntent.getBroadcast(MBApplication.getContext(), 1000, intent, 0);
        return pendingIntent;
    }

    /**
     * Does nothing on devices without a camera flash, leaving the icon unchanged.
     */
    private void toggleFlashlight() {
        PackageManager pm = MBApplication.getContext().getPackageManager();
        boolean hasFlashLight = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        Logger.debug("hasFlashLight:" + hasFlashLight);
        if (hasFlashLight) {
            boolean flashlightOn = isFlashlightOn();
            com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "Flashlight_Clicked", flashlightOn ? "ON" : "OFF");
            // The icon is set to the opposite of the state read before the toggle: a flashlight
            // that was on now shows the off icon.
            int resId = flashlightOn ? R.mipmap.flashlight_off : R.mipmap.flashlight_on;
            remoteViews.setImageViewResource(R.id.iv_flashlight, resId);
            updateNotification();
            // Hides the notify float window when the flashlight was on and shows it otherwise.
            if (flashlightOn) {
                FloatWindowManager.getInstance().hideNotifyFloat();
            } else {
                FloatWindowManager.getInstance().showNotifyFloat();
            }
        }
    }

    private void openBatteryPage() {
        final PackageManager pm = MBApplication.getContext().getPackageManager();
        // Launch intent of this app's own package, carrying extras that name the battery fragment
        // and the page source for the main activity.
        final Intent i = pm.getLaunchIntentForPackage(MBApplication.getContext().getPackageName());
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("REDIRECT_TO_FRAGMENT", BatteryFragment.class.getName());
        i.putExtra("Main_Page_Viewed", "Notification_Battery");
        MBApplication.getContext().startActivity(i);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MBApplication.getContext().startActivity(intent);
    }

    /**
     * The icon is switched from the pre-toggle state right away; the later WIFI_STATE_CHANGED
     * broadcast triggers refreshViews, which reads the real state again.
     */
    private void toggleWifi() {
        boolean isWifiOn = isWifiEnabled();
        Logger.debug("Wifi:" + isWifiOn);
        com.ralrilin.booster.utils.Analytics.logEvent("Notification_Toggle", "WiFi_Clicked", isWifiOn ? "ON" : "OFF");
        WifiManager wifiManager = (WifiManager) MBApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(!isWifiOn);
        int resId = isWifiOn ? R.mipmap.wifi_off : R.mipmap.wifi_on;
        remoteViews.setImageViewResource(R.id.iv_wifi, resId);
        updateNotification();
    }

    @SuppressLint("InflateParams")
    public void setEnabled(boolean enabled) {
        try {
            BoostPrefs.setNotifyToolbarEnabled(enabled);
            if (enabled) {
                if (Build.VERSION.SDK_INT < 14) {
                    // Old platforms get a layout with only the home button, and no refresh runs
                    // because their notification does not use these views.
                    remoteViews = new RemoteViews(MBApplication.getContext().getPackageName(), R.layout.notify_toolbar_view_old_api);
                    remoteViews.setOnClickPendingIntent(R.id.layout_home, createActionIntent("ACTION_HOME"));
                } else {
                    remoteViews = new RemoteViews(MBApplication.getContext().getPackageName(), R.layout.notify_toolbar_view);
                    remoteViews.setOnClickPendingIntent(R.id.layout_home, createActionIntent("ACTION_HOME"));
                    remoteViews.setOnClickPendingIntent(R.id.layout_battery, createActionIntent("ACTION_BATTERY"));
                    remoteViews.setOnClickPendingIntent(R.id.layout_wifi, createActionIntent("ACTION_WIFI"));
                    remoteViews.setOnClickPendingIntent(R.id.layout_flashlight, createActionIntent("ACTION_FLASHLIGHT"));
                    remoteViews.setOnClickPendingIntent(R.id.layout_recent_apps, createActionIntent("ACTION_RECENTAPPS"));
                    remoteViews.setOnClickPendingIntent(R.id.layout_boost, createActionIntent("ACTION_BOOST"));
                    refreshViews();
                }
                // After the views exist: a sticky intent handed to the new receiver must not
                // re-enter setEnabled through handleIntent.
                registerReceiver();
            } else {
                release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every dynamic part of the toolbar from current system state and posts it; any
     * failure is printed and the previous notification stays in place.
     */
    public void refreshViews() {
        if (BoostPrefs.isNotifyToolbarEnabled()) {
            try {
                int wifiResId = isWifiEnabled() ? R.mipmap.wifi_on : R.mipmap.wifi_off;
                remoteViews.setImageViewResource(R.id.iv_wifi, wifiResId);
                int batteryResId = getBatteryIconRes();
                remoteViews.setImageViewResource(R.id.iv_battery, batteryResId);
                PackageManager pm = MBApplication.getContext().getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    int resId = isFlashlightOn() ? R.mipmap.flashlight_on : R.mipmap.flashlight_off;
                    remoteViews.setImageViewResource(R.id.iv_flashlight, resId);
                }
                MemoryScanner scanner = MemoryScanner.getInstance();
                float freePercent = scanner.refreshFreeMemory();
                remoteViews.setTextViewText(R.id.txt_percent, formatPercent(freePercent));
                // RemoteViews can only host a fixed set of view classes, so the circular bar is
                // laid out offscreen and pushed as a bitmap instead.
                SeekCircleProgressBar scp = new SeekCircleProgressBar(MBApplication.getContext());
                scp.setBarBackColor(0x66FFFFFF);
                scp.setBarForeColor(ThemeColors.getProgressColor(freePercent));
                scp.setMaxProgress(20);
                scp.setSectionRatio(2f);
                scp.setBarWidth(3);
                // Maps percent to 20 steps with truncation: 47% free gives 20 * 0.47 = 9.4, drawn
                // as 9 of 20.
                scp.setProgress((int) (20 * (freePercent / 100f)));
                int w = DisplayUtils.dpToPx(26);
                // Both measure and layout use the same 26 dp size so the drawing cache has exactly
                // that width and height.
                scp.measure(w, w);
                scp.layout(0, 0, w, w);
                scp.setDrawingCacheEnabled(true);
                Bitmap bitmap = scp.getDrawingCache();
                remoteViews.setBitmap(R.id.iv_boost, "setImageBitmap", bitmap);

                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below 10 one decimal is kept in the default locale, 7.4 giving "7.4%"; from 10 up the value
     * is truncated, 42.9 giving "42%".
     */
    @SuppressLint("DefaultLocale")
    public static String formatPercent(float f) {
        if (f < 10f) {
            return String.format("%.1f", f) + "%";
        } else {
            return Float.valueOf(f).intValue() + "%";
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) MBApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        boolean isWifiOpen = false;
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN: // 未知
            case WifiManager.WIFI_STATE_DISABLING: // 正在关闭中
                isWifiOpen = false;
                break;
            case WifiManager.WIFI_STATE_ENABLING: // 正在开启中
                isWifiOpen = true;
                break;
            case WifiManager.WIFI_STATE_ENABLED: // 已开启
                isWifiOpen = true;
                break;
        }
        return isWifiOpen;
    }

    /**
     * Maps the battery percent to an icon by ascending upper bounds: 4.5 gives the 1-5 icon, 95
     * and 99.5 give the 96-99 icon, and only 100 or more gives the full icon.
     */
    private static int getBatteryIconRes() {
        float level = BatteryMonitor.getInstance().getBatteryPercent();
        int resId = 0;
        if (level < 1) {
            resId = R.mipmap.battery_notify_0;
        } else if (level < 5) {
            resId = R.mipmap.battery_notify_1_5;
        } else if (level < 10) {
            resId = R.mipmap.battery_notify_6_10;
        } else if (level < 20) {
            resId = R.mipmap.battery_notify_11_20;
        } else if (level < 30) {
            resId = R.mipmap.battery_notify_21_30;
        } else if (level < 40) {
            resId = R.mipmap.battery_notify_31_40;
        } else if (level < 50) {
            resId = R.mipmap.battery_notify_41_50;
        } else if (level < 60) {
            resId = R.mipmap.battery_notify_51_60;
        } else if (level < 70) {
            resId = R.mipmap.battery_notify_61_70;
        } else if (level < 80) {
            resId = R.mipmap.battery_notify_71_80;
        } else if (level < 90) {
            resId = R.mipmap.battery_notify_81_90;
        } else if (level < 95) {
            resId = R.mipmap.battery_notify_91_95;
        } else if (level < 100) {
            resId = R.mipmap.battery_notify_96_99;
        } else {
            resId = R.mipmap.battery_notify_100;
        }
        return resId;

    }

    /**
     * Reads the state kept by FlashlightManager, so the icon reflects only what that manager
     * reports as on.
     */
    private static boolean isFlashlightOn() {
        return FlashlightManager.getInstance().isOn();
    }
}
