package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;

import com.tormerio.app.version.AlertGate;
import com.tormerio.c.diverse.DiverseSessionBridge;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.rtot.RtotManager;

/**
 * The application base: holds the process-wide context, loads the config and starts the
 * framework's version gate, session tracking and session-driven services.
 */
public class AppContext extends Application {

    private static AppContext instance;

    public static Context getContext() {
        return instance;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The asset the config is read from; subclasses may name another one.
     */
    protected String getConfigFileName() {
        return "config.ya";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        HSConfig.load(this, getConfigFileName());
        AlertGate.onAppLaunched(this);
        ActivityTracker.init(this);
        DiverseSessionBridge.init();
        RtotManager.getInstance().init();
    }
}
