package com.tormerio.clean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes each residual folder (the path of the app handed over) and reports the bytes deleted.
 */
public class ResidualCleanTask extends CleanTask {

    public void start(final List<HSBoost> folders) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                List<HSBoost> cleaned = new ArrayList<>();
                long totalSize = 0;
                for (HSBoost boost : folders) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    HSBoostApp folder = boost.getAppData();
                    long deleted = FolderUtils.delete(new File(folder.getPath()));
                    HSBoost item = new HSBoost(new HSBoostApp(folder.getPackageName(), deleted,
                            folder.getFileCount(), folder.getFolderCount(), folder.getAppName(), folder.getPath()));
                    totalSize += deleted;
                    cleaned.add(item);
                    CleanManager.log("residual deleted " + folder.getPath() + " " + deleted);
                    notifyProgress(thisRun, cleaned.size(), folders.size(), item);
                }
                notifyCompleted(thisRun, cleaned, totalSize);
            }
        });
    }
}
