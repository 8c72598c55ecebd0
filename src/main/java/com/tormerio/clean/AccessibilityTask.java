package com.tormerio.clean;

import com.tormerio.clean.service.acc.BoostAccessibilityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the packages one at a time to BoostAccessibilityService, which drives the Settings page
 * of each. Runs on the main thread. A listener added twice is kept once.
 */
public class AccessibilityTask {
    private final int action;
    private final Set<CleanManager.AccessibilityListener> listeners = new CopyOnWriteArraySet<>();
    private List<String> packages = new ArrayList<>();
    private int index;

    AccessibilityTask(int action) {
        this.action = action;
    }

    public void addListener(CleanManager.AccessibilityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CleanManager.AccessibilityListener listener) {
        listeners.remove(listener);
    }

    public void start(List<String> packages) {
        stop();
        this.packages = new ArrayList<>(packages);
        index = 0;
        next();
    }

    public void stop() {
        packages = new ArrayList<>();
        BoostAccessibilityService service = BoostAccessibilityService.getInstance();
        if (service != null) {
            service.cancel(this);
        }
    }

    private void next() {
        if (index >= packages.size()) {
            for (CleanManager.AccessibilityListener listener : listeners) {
                listener.onCompleted();
            }
            return;
        }
        BoostAccessibilityService service = BoostAccessibilityService.getInstance();
        if (service == null) {
            onPackageFinished(packages.get(index), "the accessibility service is not enabled");
            return;
        }
        service.perform(this, packages.get(index), action);
    }

    /**
     * From the service: the package is done, or failed for the reason given.
     */
    public void onPackageFinished(String packageName, String failure) {
        if (failure != null) {
            packages = new ArrayList<>();
            String reason = packageName + ": " + failure;
            CleanManager.log("accessibility task failed, " + reason);
            for (CleanManager.AccessibilityListener listener : listeners) {
                listener.onFailed(reason);
            }
            return;
        }
        index++;
        for (CleanManager.AccessibilityListener listener : listeners) {
            listener.onProgress(index, packages.size(), packageName);
        }
        next();
    }
}
