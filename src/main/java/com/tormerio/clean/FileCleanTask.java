package com.tormerio.clean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the given files and reports each with its size.
 */
public class FileCleanTask extends CleanTask {

    public void start(final List<String> paths) {
        execute(new Work() {
            @Override
            public void run(int thisRun) {
                List<HSBoost> deleted = new ArrayList<>();
                long totalSize = 0;
                for (String path : paths) {
                    if (isStopped(thisRun)) {
                        return;
                    }
                    HSBoostFile file = new HSBoostFile(path, FolderUtils.delete(new File(path)));
                    totalSize += file.size;
                    HSBoost item = new HSBoost(file);
                    deleted.add(item);
                    CleanManager.log("file deleted " + path + " " + file.size);
                    notifyProgress(thisRun, deleted.size(), paths.size(), item);
                }
                notifyCompleted(thisRun, deleted, totalSize);
            }
        });
    }
}
