package com.ralrilin.booster.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * APK files: the scan lists the APKs on external storage and Delete removes the checked ones,
 * also after a clean that found nothing checked (the junk done page runs one).
 */
@RunWith(RobolectricTestRunner.class)
public class ApkFilesCleanTest {

    @Test
    public void deleteRemovesTheCheckedApkAfterAnEmptyClean() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/old.apk");
        apk.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[2048]);
        out.close();
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.old";
        archive.versionCode = 1;
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.packageName = "com.example.old";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        FileScanner scanner = FileScanner.getInstance();
        Result scan = new Result();
        scanner.startScan(scan);
        assertTrue(scan.await());
        assertEquals(1, scanner.getItems().size());
        BoostItemData item = scanner.getItems().get(0);

        item.setIsChecked(false);
        scanner.startClean(null);
        assertTrue(apk.exists());

        item.setIsChecked(true);
        Result clean = new Result();
        scanner.startClean(clean);
        assertTrue(clean.await());
        assertFalse(apk.exists());
        assertEquals(0, scanner.getItems().size());
    }

    private static class Result implements ScanCallbacks.ScanListener {
        private List<BoostItemData> result;

        @Override
        public void onCompleted() {
        }

        @Override
        public void onProgress(ScanProgress progress) {
        }

        @Override
        public void onResult(List<BoostItemData> result) {
            this.result = result;
        }

        /** The work runs on the engine's thread and reports on the main looper. */
        boolean await() throws InterruptedException {
            for (int i = 0; i < 200 && result == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result != null;
        }
    }
}
