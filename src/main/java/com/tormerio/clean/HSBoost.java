package com.tormerio.clean;

/**
 * One result of a clean task: an app (memory, cache, residual folder, installed app) or a file.
 */
public class HSBoost {
    private HSBoostApp appData;
    private HSBoostFile fileData;

    public HSBoost(HSBoostApp appData) {
        this.appData = appData;
    }

    public HSBoost(HSBoostFile fileData) {
        this.fileData = fileData;
    }

    public HSBoostApp getAppData() {
        return appData;
    }

    public HSBoostFile getFileData() {
        return fileData;
    }
}
