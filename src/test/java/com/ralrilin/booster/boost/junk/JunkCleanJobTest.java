package com.ralrilin.booster.boost.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrilin.booster.boost.DoneFragment;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Junk clean from the home screen: scan, the list's groups, an unchecked item kept, Clean deletes
 * the checked ones and the done page tells the size freed.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanJobTest {

    @Test
    public void scanListCleanAndDone() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        install("com.example.cachey");
        install("com.example.kept");
        File cache = write(new File(root, "Android/data/com.example.cachey/cache/a.tmp"), 40 * 1024);
        File keptCache = write(new File(root, "Android/data/com.example.kept/cache/b.tmp"), 30 * 1024);
        File residual = write(new File(root, "com.example.gone/files/c.dat"), 20 * 1024).getParentFile().getParentFile();
        File apk = write(new File(root, "Download/old.apk"), 10 * 1024);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.old";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.packageName = "com.example.old";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        HomeActivity activity = scanFromHome();
        com.ralrilin.booster.BoostJobsTest.assertFirstRowBelowHeader(current(activity).getView());
        View list = current(activity).getView().findViewById(R.id.expandableListView);
        // Each group's header as the list draws it (scrolled into view).
        ExpandableListAdapter adapter = ((ExpandableListView) list).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View header = adapter.getGroupView(i, false, null, (ViewGroup) list);
            groups.addAll(texts(header, R.id.group_title));
            groups.addAll(texts(header, R.id.group_size));
        }
        assertEquals(Arrays.asList(activity.getString(R.string.txt_junk_group), "70.0KB",
                activity.getString(R.string.txt_junk_group_residual), "20.0KB",
                activity.getString(R.string.txt_junk_group_apk), "10.0KB"), groups);

        // The app junk group opens to its apps; the user unticks one.
        row(list, R.id.group_title, activity.getString(R.string.txt_junk_group)).performClick();
        run(100);
        assertEquals(Arrays.asList("40.0KB", "30.0KB"), texts(list, R.id.app_size).subList(0, 2));
        row(list, R.id.app_name, "com.example.kept").findViewById(R.id.layout_checkbox).performClick();
        run(600);
        cleanUntilDone(activity);
        assertFalse(cache.exists());
        assertFalse(residual.exists());
        assertFalse(apk.exists());
        assertTrue(keptCache.exists());
        assertEquals(activity.getString(R.string.done_junk_first_tip, "70.0 KB"),
                ((TextView) current(activity).getView().findViewById(R.id.txt_done_first_tip)).getText().toString());
    }

    /** Opens junk clean from the home page; the scan screen runs the four scans and, with junk found, opens the list. */
    static HomeActivity scanFromHome() throws InterruptedException {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        run(100);
        activity.findViewById(R.id.junk_btn_view).performClick();
        for (int i = 0; i < 100 && !(current(activity) instanceof JunkFragment); i++) {
            run(500);
        }
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof JunkFragment);
        run(1000);
        return activity;
    }

    static void cleanUntilDone(HomeActivity activity) throws InterruptedException {
        current(activity).getView().findViewById(R.id.btn_boost).performClick();
        for (int i = 0; i < 60 && !(current(activity) instanceof DoneFragment); i++) {
            run(500);
        }
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof DoneFragment);
    }

    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The list row that names the app. */
    static View row(View list, int id, String label) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i), id).contains(label)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    static Fragment current(HomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the engine's threads work and the main looper's clock run on. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
