package com.tormerio.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private File root;

    @Before
    public void setUp() {
        root = storage.getRoot();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    private File write(String path, int size) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static HSBoost find(MemoryCleanTest.Recorder recorder, String packageName) {
        for (HSBoost item : recorder.completed) {
            if (packageName.equals(item.getAppData().getPackageName())) {
                return item;
            }
        }
        throw new AssertionError(packageName + " not reported");
    }

    @Test
    public void scansFindCacheApkAndResidualFilesAndCleanDeletesOnlyTheChosenOnes() throws Exception {
        File cache = write("Android/data/com.example.app/cache/img.tmp", 300);
        File data = write("Android/data/com.example.app/files/keep.db", 40);
        File residual = write("Android/data/com.example.gone/files/log.txt", 70);
        write("Android/data/com.example.gone/cache/c.tmp", 30);
        File oldApk = write("Download/old.apk", 20);
        File keptApk = write("Download/sub/kept.apk", 10);
        write("Download/notes.txt", 5);
        CleanManager cleaner = CleanManager.getInstance();

        MemoryCleanTest.Recorder cacheScan = new MemoryCleanTest.Recorder();
        cleaner.cacheScanner.addListener(cacheScan, null);
        cleaner.cacheScanner.start();
        cacheScan.await();
        assertEquals(300, find(cacheScan, "com.example.app").getAppData().getExternalCacheSize());

        MemoryCleanTest.Recorder residualScan = new MemoryCleanTest.Recorder();
        cleaner.residualScanner.addListener(residualScan, null);
        cleaner.residualScanner.start();
        residualScan.await();
        assertEquals(1, residualScan.completed.size());
        HSBoostApp gone = find(residualScan, "com.example.gone").getAppData();
        assertEquals(100, gone.getSize());
        assertEquals(2, gone.getFileCount());
        assertEquals(2, gone.getFolderCount());

        MemoryCleanTest.Recorder fileScan = new MemoryCleanTest.Recorder();
        cleaner.fileScanner.addListener(fileScan, null);
        cleaner.fileScanner.start(Environment.getExternalStorageDirectory().getPath(), 4, Collections.singletonList("apk"));
        fileScan.await();
        assertEquals(2, fileScan.completed.size());
        assertFalse(fileScan.completed.get(0).getFileData().isValid);

        MemoryCleanTest.Recorder cacheClean = new MemoryCleanTest.Recorder();
        cleaner.cacheCleaner.addListener(cacheClean, null);
        cleaner.cacheCleaner.start(Collections.singletonList(new HSBoost(new HSBoostApp("com.example.app"))));
        cacheClean.await();
        assertEquals(300, cacheClean.completed.get(0).getAppData().getSize());
        assertFalse(cache.exists());
        assertTrue(data.exists());

        MemoryCleanTest.Recorder residualClean = new MemoryCleanTest.Recorder();
        cleaner.residualCleaner.addListener(residualClean, null);
        cleaner.residualCleaner.start(Arrays.asList(new HSBoost(gone)));
        residualClean.await();
        assertFalse(residual.getParentFile().getParentFile().exists());

        MemoryCleanTest.Recorder fileClean = new MemoryCleanTest.Recorder();
        cleaner.fileCleaner.addListener(fileClean, null);
        cleaner.fileCleaner.start(Collections.singletonList(oldApk.getPath()));
        fileClean.await();
        assertEquals(20, fileClean.completed.get(0).getFileData().getSize());
        assertFalse(oldApk.exists());
        assertTrue(keptApk.exists());
    }
}
