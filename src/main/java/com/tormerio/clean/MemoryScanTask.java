package com.tormerio.clean;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the running apps among the given packages with the memory of their processes.
 */
public class MemoryScanTask extends CleanTask {

    /**
     * @param packages the apps to look for
     * @param ignoredPackages apps left out even when listed
     */
    public void start(final List<String> packages, final List<String> ignoredPackages) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                Map<String, List<Integer>> running = RunningApps.list(context);
                List<String> found = new ArrayList<>();
                for (String packageName : running.keySet()) {
                    if (packages.contains(packageName)
                            && (ignoredPackages == null || !ignoredPackages.contains(packageName))) {
                        found.add(packageName);
                    }
                }
                List<HSBoost> items = new ArrayList<>();
                long totalSize = 0;
                for (String packageName : found) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    HSBoostApp app = new HSBoostApp(packageName);
                    app.pids = RunningApps.toArray(running.get(packageName));
                    app.size = RunningApps.memoryOf(context, app.pids);
                    app.appName = RunningApps.labelOf(context, packageName);
                    app.category = RunningApps.categoryOf(context, packageName);
                    totalSize += app.size;
                    HSBoost item = new HSBoost(app);
                    items.add(item);
                    CleanManager.log("memory scan " + packageName + " " + app.size);
                    notifyProgress(thisRun, items.size(), found.size(), item);
                }
                notifyCompleted(thisRun, items, totalSize);
            }
        });
    }
}
