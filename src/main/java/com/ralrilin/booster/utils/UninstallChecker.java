package com.ralrilin.booster.utils;

import android.content.Context;
import android.webkit.URLUtil;

/**
 * The uninstall feedback page. An app gets no event of its own removal and no process of it
 * outlives it, so the page cannot be opened after the uninstall from here; start() checks the
 * configured address and logs it.
 */
public class UninstallChecker {

    private final Context context;

    public UninstallChecker(Context context) {
        this.context = context;
    }

    public void start(String url) {
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.debug("uninstall feedback: no valid url for " + context.getPackageName());
            return;
        }
        Logger.debug("uninstall feedback url for " + context.getPackageName() + ": " + url);
    }
}
