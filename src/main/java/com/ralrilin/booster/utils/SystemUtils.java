/*
 * Static helpers that work on the application context: they start the app's entry activities with
 * navigation extras, read device facts, and convert data. Device facts include the version code,
 * display metrics, memory from ActivityManager and /proc/meminfo, storage sizes and network state.
 * The storage getters try external storage first and fall back to the system root partition when
 * that gives 0, and getStorageUsagePercent combines the two getters. The remaining helpers build
 * an email intent, sort a list, turn a drawable into a bitmap, convert temperature, hold a
 * cleaning flag and broadcast a request to close system dialogs.
 */
package com.ralrilin.booster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public class SystemUtils {

    /**
     * The launch is made from the application context, so NEW_TASK is required; CLEAR_TOP with
     * SINGLE_TOP reuses a running HomeActivity and delivers the extras to it instead of recreating
     * it. The source tag is added only when non-empty.
     */
    public static void startHomeActivity(String sourceFrom) {
        Intent intent = new Intent();
        intent.setClass(MBApplication.getContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("startMainFrag", true);
        if (!TextUtils.isEmpty(sourceFrom)) {
            intent.putExtra("Main_Page_Viewed", sourceFrom);
        }

        MBApplication.getContext().startActivity(intent);
    }

    /**
     * Relaunches the package's launcher activity. The two branches differ only in NO_ANIMATION,
     * which is added when singleInstance is false. getLaunchIntentForPackage returns null for a
     * package with no launcher activity, and addFlags would then throw.
     */
    public static void restartApp(boolean singleInstance) {
        Intent intent = MBApplication.getContext().getPackageManager().getLaunchIntentForPackage(MBApplication.getContext().getPackageName());
        if (!singleInstance) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        MBApplication.getContext().startActivity(intent);
    }

    /**
     * Same launch as restartApp, plus the Main_Page_Viewed extra, which is put even when
     * sourceFrom is null or empty.
     */
    public static void startMainActivityWithPage(String sourceFrom, boolean singleInstance) {
        Intent intent = MBApplication.getContext().getPackageManager().getLaunchIntentForPackage(MBApplication.getContext().getPackageName());
        if (!singleInstance) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("Main_Page_Viewed", sourceFrom);
        MBApplication.getContext().startActivity(intent);
    }

    /**
     * Brings the app's task to the front and passes the target fragment's class name and its
     * argument bundle through extras, which the launched activity is expected to read.
     */
    public static void redirectToFragment(String sourceFrom, String fragmentName, Bundle args) {
        Intent intent = MBApplication.getContext().getPackageManager().getLaunchIntentForPackage(MBApplication.getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Main_Page_Viewed", sourceFrom);
        intent.putExtra("REDIRECT_TO_FRAGMENT", fragmentName);
        intent.putExtra("REDIRECT_TO_FRAGMENT_BUNDLE", args);
        MBApplication.getContext().startActivity(intent);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getAppVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pinfo = MBApplication.getContext().getPackageManager().getPackageInfo(MBApplication.getContext().getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        SystemUtils.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static Display getDefaultDisplay() {
        return ((WindowManager) MBApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Sums the system's free memory with this app's own PSS, both in bytes, so memory this app
     * holds is counted as available.
     */
    public static long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) MBApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem + getOwnProcessMemory();
    }

    /**
     * Only the process whose name equals the package name (the main process) matches, and 0 is
     * returned when none matches or the process list is null.
     */
    private static long getOwnProcessMemory() {
        ActivityManager activityManager = (ActivityManager) MBApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procinfos = activityManager.getRunningAppProcesses();
        if (procinfos != null) {
            for (ActivityManager.RunningAppProcessInfo procinfo : procinfos) {
                if (MBApplication.getContext().getPackageName().equals(procinfo.processName)) {
                    Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{procinfo.pid});
                    if (memInfo != null) {
                        // getTotalPss is in kilobytes, so multiplying by 1024 gives bytes: 51200
                        // kB becomes 52428800.
                        return memInfo[0].getTotalPss() * 1024;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads only the first line of /proc/meminfo, the MemTotal line, and returns 0 when the file
     * can't be read.
     */
    public static long getTotalMemory() {
        long totalMemory = 0;

        try {
            // /proc/meminfo读出的内核信息进行解释
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String firstLine = bufferedReader.readLine();
            String[] strArr = firstLine.split("\\s+");
            // Splitting "MemTotal:   3956224 kB" on whitespace gives ["MemTotal:", "3956224",
            // "kB"], so index 1 is the size in kB; times 1024 that is 4051173376 bytes.
            totalMemory = Long.valueOf(strArr[1]).longValue() * 1024;

            bufferedReader.close();

            return totalMemory;
        } catch (IOException e) {
        }
        return totalMemory;

    }

    /**
     * Prefers a mailto SENDTO intent with each part URI-encoded. If no activity can handle it, the
     * method builds a plain-text ACTION_SEND intent carrying the same recipient, subject and body
     * as extras.
     */
    public static Intent buildEmailIntent(String recipient, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        intent.setData(Uri.parse("mailto:" + Uri.encode(recipient) + "?subject=" + Uri.encode(subject) + "&body="
                + Uri.encode(text)));

        if (MBApplication.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        return intent;
    }

    /**
     * Usage is 100 minus the free share, with integer division: 16 GB free of 64 GB gives 100 -
     * 1600/64 = 75. A total of 0 returns 0 so the division never runs.
     */
    public static int getStorageUsagePercent() {
        long totalStorage = getExternalTotalStorage();
        if (totalStorage == 0)
            return 0;
        long availStorage = getExternalAvailableStorage();
        return Long.valueOf(100 - availStorage * 100 / totalStorage).intValue();
    }

    /**
     * Uses external storage only when it is mounted; a result of 0, whether from an unmounted
     * card, a thrown exception or a drive reporting 0, falls back to the system root partition.
     */
    public static long getExternalTotalStorage() {
        File path = null;
        long result = 0;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory();
            }
            if (null != path) {
                result = path.getTotalSpace();
            } else {
                result = 0;
            }
        } catch (Exception e) {

        }
        if (result == 0) {
            result = getSystemTotalStorage();
        }
        return result;
    }

    /**
     * Size is block count times block size, read from StatFs on the root directory; any exception
     * leaves 0.
     */
    private static long getSystemTotalStorage() {
        StatFs stat;
        long blockSize;
        long totalBlocks;
        long result = 0;
        try {
            stat = new StatFs(Environment.getRootDirectory().getPath());
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            result = totalBlocks * blockSize;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * getUsableSpace counts only the space this app can write to. It falls back to the root
     * partition when that is 0, the same way the total getter does.
     */
    public static long getExternalAvailableStorage() {
        File path = null;
        long result = 0;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                path = Environment.getExternalStorageDirectory();
            }
            if (null != path) {
                result = path.getUsableSpace();
                Logger.debug("");
            } else {
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == 0)
            result = getSystemAvailableStorage();
        return result;
    }

    private static long getSystemAvailableStorage() {
        StatFs stat;
        long blockSize;
        long availBlocks = 0;
        long result = 0;
        try {
            stat = new StatFs(Environment.getRootDirectory().getPath());
            blockSize = stat.getBlockSize();
            availBlocks = stat.getAvailableBlocks();
            result = availBlocks * blockSize;
        } catch (Exception e) {

        }
        return result;
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) MBApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) MBApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Bubble sort that moves an element forward when cmp says it is smaller than the next one, so
     * the list ends in descending order under cmp. Equal elements never swap, so their order is
     * kept. Trace [1,3,2] with natural order: pass one gives [3,1,2] then [3,2,1], and pass two
     * changes nothing. The list must support remove and add at an index.
     */
    public static <T> void sortList(List<T> data, Comparator<? super T> cmp) {
        // 冒泡
        int N = data.size();
        for (int i = 0; i < N - 1; i++) {
            for (int j = 0; j < N - i - 1; j++) {
                if (cmp.compare(data.get(j), data.get(j + 1)) < 0) {
                    T t = data.remove(j);
                    data.add(j + 1, t);
                }
            }
        }
    }

    /**
     * Draws the drawable at its intrinsic size; Bitmap.createBitmap rejects a width or height of 0
     * or less, so the drawable needs a positive intrinsic size. Opaque drawables use the 16-bit
     * RGB_565 format, and any other opacity uses ARGB_8888 to keep alpha.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static float celsiusToFahrenheit(float celsius) {
        // 100 °C gives 32 + 180 = 212 °F.
        return 32.0F + 1.8F * celsius;
    }

    /** Whether a clean overlay is at work; the stubborn junk overlay clears it when cancelled. */
    private static volatile boolean cleaning;

    /**
     * The field is volatile, so a value set on one thread is seen at once by reads on others.
     */
    public static void setCleaning(boolean isCleaning) {
        cleaning = isCleaning;
    }

    /** Asks the system to close its open dialogs */
    public static void closeSystemDialogs() {
        Intent closeSystemDialogsIntent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");

        MBApplication.getContext().sendBroadcast(closeSystemDialogsIntent);
    }

    /**
     * True only when there is an active network that reports both isConnected and the CONNECTED
     * state; a missing ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MBApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }
}
