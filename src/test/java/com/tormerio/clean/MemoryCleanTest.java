package com.tormerio.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoryCleanTest {

    /** Collects what a task reports until it completes. */
    static class Recorder implements CleanManager.CleanListener {
        final List<String> progressed = new ArrayList<>();
        List<HSBoost> completed;

        @Override
        public void onProgress(int processed, int total, HSBoost item) {
            progressed.add(item.getAppData() != null ? item.getAppData().getPackageName() : item.getFileData().path);
        }

        @Override
        public void onCompleted(List<HSBoost> items, long totalSize) {
            completed = items;
        }

        void await() throws InterruptedException {
            for (int i = 0; i < 500 && completed == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, new String[]{name.split(":")[0]});
        return info;
    }

    @Test
    public void scanListsRunningAppsAndBoostKillsTheCheckedOnes() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.mail", 101),
                process("com.example.mail:sync", 102), process("com.example.game", 103),
                process("com.example.other", 104)));
        CleanManager cleaner = CleanManager.getInstance();

        Recorder scan = new Recorder();
        cleaner.memoryScanner.addListener(scan, null);
        cleaner.memoryScanner.start(Arrays.asList("com.example.mail", "com.example.game", "com.example.absent"),
                Collections.singletonList("com.example.game"));
        scan.await();
        cleaner.memoryScanner.removeListener(scan);
        assertEquals(Collections.singletonList("com.example.mail"), scan.progressed);
        assertEquals(2, scan.completed.get(0).getAppData().getPids().length);

        Recorder boost = new Recorder();
        cleaner.memoryCleaner.addListener(boost, null);
        cleaner.memoryCleaner.start(Collections.singletonList(new HSBoost(new HSBoostApp("com.example.game"))));
        boost.await();
        cleaner.memoryCleaner.removeListener(boost);
        assertEquals(Collections.singletonList("com.example.game"), boost.progressed);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void stopDropsTheReportsOfTheRunningWork() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process("com.example.mail", 101)));
        ProcessCleanTask task = new ProcessCleanTask();
        Recorder stopped = new Recorder();
        task.addListener(stopped, null);
        task.start(Collections.singletonList(new HSBoost(new HSBoostApp("com.example.mail"))));
        task.stop();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, stopped.completed);
        assertTrue(stopped.progressed.isEmpty());
    }
}
