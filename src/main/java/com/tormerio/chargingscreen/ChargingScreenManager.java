package com.tormerio.chargingscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.battery.BatteryMonitor;

/**
 * The charging screen: once started, it opens {@link ChargingScreenActivity} when power is connected while the
 * screen is on, and when the screen turns on while charging. The user can turn the feature off from that
 * screen, which stops it and tells the {@link Listener}.
 */
public class ChargingScreenManager {

    public interface Listener {
        void onDisabled();
    }

    private static ChargingScreenManager instance;

    private final String appName;
    private final Listener listener;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isScreenOn()) {
                    showChargingScreen();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (BatteryMonitor.getInstance().isCharging()) {
                    showChargingScreen();
                }
            }
        }
    };

    /**
     * The screen carries no ad, so showAd and the two ad placement names are not used.
     */
    public static void init(boolean showAd, String appName, String adPlacement, String adPoolName, Listener listener) {
        instance = new ChargingScreenManager(appName, listener);
    }

    public static ChargingScreenManager getInstance() {
        return instance;
    }

    private ChargingScreenManager(String appName, Listener listener) {
        this.appName = appName;
        this.listener = listener;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        BatteryMonitor.getInstance().register();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        AppContext.getContext().registerReceiver(receiver, filter);
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        AppContext.getContext().unregisterReceiver(receiver);
        BatteryMonitor.getInstance().unregister();
    }

    String getAppName() {
        return appName;
    }

    /**
     * The user turned the charging screen off from it.
     */
    void disable() {
        stop();
        if (listener != null) {
            listener.onDisabled();
        }
    }

    private void showChargingScreen() {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, ChargingScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
