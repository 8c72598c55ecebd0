package com.ralrilin.booster.boost.junk;

import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.cleanUntilDone;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.current;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.install;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.row;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.run;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.scanFromHome;
import static com.ralrilin.booster.boost.junk.JunkCleanJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.settings.ShadowProcessPss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Junk clean with only running apps found: the list shows the memory group; Clean stops the checked apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessPss.class)
public class JunkMemoryGroupJobTest {

    @Test
    public void memoryGroupListsRunningAppsAndCleanStopsTheChecked() throws Exception {
        String game = "com.example.game", mail = "com.example.mail";
        for (String pkg : new String[]{game, mail}) {
            install(pkg);
            // The memory scan covers launchable apps.
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg;
            launcher.activityInfo.name = pkg + ".Main";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo(game, 902, new String[]{game}),
                new ActivityManager.RunningAppProcessInfo(mail, 903, new String[]{mail})));

        HomeActivity activity = scanFromHome();
        View list = current(activity).getView().findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = ((ExpandableListView) list).getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        View header = adapter.getGroupView(0, false, null, (ViewGroup) list);
        assertEquals(Arrays.asList(activity.getString(R.string.txt_memory_junk_group)), texts(header, R.id.group_title));
        assertEquals(Arrays.asList("100MB"), texts(header, R.id.group_size));

        row(list, R.id.group_title, activity.getString(R.string.txt_memory_junk_group)).performClick();
        run(100);
        row(list, R.id.app_name, mail).findViewById(R.id.layout_checkbox).performClick();
        run(600);
        cleanUntilDone(activity);
        assertEquals(game, shadowOf(am).getBackgroundPackage());
        assertEquals(activity.getString(R.string.done_junk_first_tip, "50.0 MB"),
                ((TextView) current(activity).getView().findViewById(R.id.txt_done_first_tip)).getText().toString());
    }
}
