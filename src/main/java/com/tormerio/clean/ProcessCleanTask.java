package com.tormerio.clean;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kills the background processes of the apps handed over. Each is reported with the memory its
 * processes held just before.
 */
public class ProcessCleanTask extends CleanTask {

    public void start(final List<HSBoost> apps) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                Context context = CleanManager.getContext();
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                Map<String, List<Integer>> running = RunningApps.list(context);
                List<HSBoost> killed = new ArrayList<>();
                long totalSize = 0;
                int total = apps.size();
                for (HSBoost boost : apps) {
                    if (boost.getAppData().getPackageName().equals(context.getPackageName())) {
                        total--;
                    }
                }
                for (HSBoost boost : apps) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    String packageName = boost.getAppData().getPackageName();
                    if (packageName.equals(context.getPackageName())) {
                        continue;
                    }
                    HSBoostApp app = new HSBoostApp(packageName);
                    app.pids = RunningApps.toArray(running.get(packageName));
                    app.size = RunningApps.memoryOf(context, app.pids);
                    app.appName = RunningApps.labelOf(context, packageName);
                    app.category = RunningApps.categoryOf(context, packageName);
                    am.killBackgroundProcesses(packageName);
                    totalSize += app.size;
                    HSBoost item = new HSBoost(app);
                    killed.add(item);
                    CleanManager.log("killed " + packageName + " " + app.size);
                    notifyProgress(thisRun, killed.size(), total, item);
                }
                notifyCompleted(thisRun, killed, totalSize);
            }
        });
    }
}
