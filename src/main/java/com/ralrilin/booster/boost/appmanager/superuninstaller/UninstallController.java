/*
 * Tracks a single pending uninstall for the whole process through a singleton. startUninstall
 * stores the app and callback and opens the system uninstall screen for that package.
 * handleUninstallResult, called from an activity's onResume, then probes the package manager: a
 * package that is still found counts as a failure, and a missing one counts as success and also
 * updates AppListManager. Either outcome clears the pending app, so later calls return false until
 * the next start.
 */
package com.ralrilin.booster.boost.appmanager.superuninstaller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;

public class UninstallController {
    private static UninstallController instance = new UninstallController();
    private AppInfo installingApp;
    private UninstallCallback callback;

    private UninstallController() {
    }

    public static  UninstallController getInstance() {
        return instance;
    }

    /**
     * Asks the system to uninstall the given app and remembers it for {@link #handleUninstallResult()}.
     */
    public void startUninstall(Context context, AppInfo info, UninstallCallback callback) {
        // A null app is ignored, leaving any earlier pending app and callback in place.
        if (info != null) {
            this.installingApp = info;
            this.callback = callback;
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + info.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * The uninstall activity returns no result, so this checks whether the pending package
     * is still installed and notifies the callback. Returns true if it was removed.
     */
    public boolean handleUninstallResult() {
        if (installingApp != null) {
            PackageManager pm = MBApplication.getInstance().getPackageManager();
            try {
                pm.getApplicationInfo(installingApp.getPackageName(), 0);
                installingApp = null;
                callback.onUninstallFailed();
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // The app is added to the manager's all-apps list and removed from its items
                // before the callback runs, so the callback sees the updated lists.
                AppListManager.getInstance().addToAllApps(installingApp);
                AppListManager.getInstance().removeItem(installingApp);
                installingApp = null;
                callback.onUninstallSucceeded();
                e.printStackTrace();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public interface UninstallCallback {
        void onUninstallSucceeded();

        void onUninstallFailed();
    }
}
