package com.tormerio.clean;

import android.content.Context;
import android.util.Log;

import com.tormerio.app.framework.AppContext;
import com.tormerio.clean.service.acc.BoostAccessibilityService;

import java.util.List;

/**
 * The clean engine. Each public field is one task; a task reports through the listeners added to
 * it, on their handlers (the main thread when none is given).
 */
public class CleanManager {
    static final String TAG = "CleanManager";
    static volatile boolean debugging;
    private static CleanManager instance;

    /** Running apps and the memory of their processes. */
    public final MemoryScanTask memoryScanner = new MemoryScanTask();
    /** Kills the background processes of the apps handed over. */
    public final ProcessCleanTask memoryCleaner = new ProcessCleanTask();
    /** Deletes the apps' cache folders on external storage. */
    public final CacheCleanTask cacheCleaner = new CacheCleanTask();
    /** Asks the system to free the apps' internal caches. */
    public final SystemCacheCleanTask systemCacheCleaner = new SystemCacheCleanTask();
    /** Deletes residual folders. */
    public final ResidualCleanTask residualCleaner = new ResidualCleanTask();
    /** Folders on external storage named for a package that is not installed. */
    public final ResidualScanTask residualScanner = new ResidualScanTask();
    /** Each installed app's internal and external cache sizes. */
    public final CacheScanTask cacheScanner = new CacheScanTask();
    /** Files with the given extensions under a folder. */
    public final FileScanTask fileScanner = new FileScanTask();
    /** Deletes the given files. */
    public final FileCleanTask fileCleaner = new FileCleanTask();
    /** Force-stops apps through the accessibility service. */
    public final AccessibilityTask forceStopper = new AccessibilityTask(BoostAccessibilityService.ACTION_FORCE_STOP);
    /** Clears apps' caches through the accessibility service. */
    public final AccessibilityTask cacheClearer = new AccessibilityTask(BoostAccessibilityService.ACTION_CLEAR_CACHE);
    /** Kills the background processes of the apps the CPU list hands over. */
    public final ProcessCleanTask cpuCleaner = new ProcessCleanTask();
    /** Installed apps with their package info and sizes. */
    public final AppSizeScanTask boostScanner = new AppSizeScanTask();

    public static synchronized CleanManager getInstance() {
        if (instance == null) {
            instance = new CleanManager();
        }
        return instance;
    }

    public void setDebugging(boolean debugging) {
        CleanManager.debugging = debugging;
    }

    static Context getContext() {
        return AppContext.getContext();
    }

    static void log(String message) {
        if (debugging) {
            Log.d(TAG, message);
        }
    }

    public interface CleanListener {
        void onProgress(int processed, int total, HSBoost item);

        void onCompleted(List<HSBoost> items, long totalSize);
    }

    /**
     * Reports of the accessibility tasks: each package done, a failure with its reason (the run
     * stops there), or the whole list done.
     */
    public interface AccessibilityListener {
        void onCompleted();

        void onFailed(String reason);

        void onProgress(int processed, int total, String packageName);
    }
}
