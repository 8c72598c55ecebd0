package com.ralrilin.booster.boost.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.appmanager.apkfiles.ApkFilesActivity;
import com.ralrilin.booster.boost.appmanager.superuninstaller.SuperUninstallerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * App manager from the home screen: the installed app's size, the uninstall request from the
 * super uninstaller, and the APK files list with Delete.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerJobTest {
    private static final String TOOL = "com.example.tool";

    @Test
    public void appSizesUninstallRequestAndApkDelete() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = TOOL;
        info.versionCode = 2;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TOOL;
        shadowOf(app.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.codeBytes = 2 * 1024 * 1024;
        shadowOf((StorageStatsManager) app.getSystemService(Context.STORAGE_STATS_SERVICE))
                .addStorageStats(StorageManager.UUID_DEFAULT, TOOL, Process.myUserHandle(), stats);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/tool-old.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[4096]);
        out.close();
        PackageInfo archive = new PackageInfo();
        archive.packageName = TOOL;
        archive.versionCode = 1;
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.packageName = TOOL;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        run(500);
        home.findViewById(R.id.cpu_appmanager_view).performClick();
        AppManagerActivity manager = start(AppManagerActivity.class, shadowOf(home).getNextStartedActivity());
        run(3000);
        assertEquals("2.0MB", ((TextView) manager.findViewById(R.id.appmanager_tv_appsize)).getText().toString());

        manager.findViewById(R.id.appmanager_uninstaller).performClick();
        SuperUninstallerActivity uninstaller = start(SuperUninstallerActivity.class, shadowOf(manager).getNextStartedActivity());
        run(500);
        View row = row(uninstaller.findViewById(R.id.superuninstaller_viewpager), R.id.item_uninstaller_tv_lefttop, TOOL);
        ((CheckBox) row.findViewById(R.id.item_uninstaller_checkbox)).setChecked(true);
        run(600);
        uninstaller.findViewById(R.id.superuninstaller_btn_uninstall).performClick();
        Intent delete = shadowOf(uninstaller).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + TOOL, delete.getDataString());

        manager.findViewById(R.id.appmanager_apkfiles).performClick();
        ApkFilesActivity apkFiles = start(ApkFilesActivity.class, shadowOf(manager).getNextStartedActivity());
        run(500);
        View apkRow = row(apkFiles.findViewById(R.id.activity_apkfiles_groupListView), R.id.item_uninstaller_tv_lefttop, TOOL);
        // An APK older than the installed app starts checked.
        assertTrue(((CheckBox) apkRow.findViewById(R.id.item_uninstaller_checkbox)).isChecked());
        apkFiles.findViewById(R.id.activity_apkfiles_btnDelete).performClick();
        for (int i = 0; i < 20 && apk.exists(); i++) {
            run(100);
        }
        assertFalse(apk.exists());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list row whose text view shows the text: the nearest parent of that text holding a checkbox. */
    private static View row(View root, int id, String text) {
        View label = label(root, id, text);
        if (label == null) {
            throw new AssertionError("no row " + text);
        }
        View row = label;
        while (row.findViewById(R.id.item_uninstaller_checkbox) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View label(View view, int id, String text) {
        if (view.getId() == id && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = label(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
