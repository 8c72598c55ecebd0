package com.ralrilin.booster.ignorelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.memory.MemoryPrefs;
import com.ralrilin.booster.common.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class IgnoreListAddTest {

    @Test
    public void addingAnAppPutsItOnTheBoostIgnoreList() throws Exception {
        ComponentName launcher = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(MBApplication.getContext().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(MBApplication.getContext().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE", 0);
        activity.onNavigateWithOptions(activity.getCurrentFragment(), IgnoreListAddFragment.class, args,
                BaseFragment.Transition.NONE, BaseFragment.Transition.NONE);
        RecyclerView list = null;
        for (int i = 0; i < 50; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
            list = (RecyclerView) activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
            if (list.getAdapter().getItemCount() > 0) break;
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // ClickUtils' debounce time is static: forget a click made by an earlier test
        java.lang.reflect.Field lastClick = com.ralrilin.booster.utils.ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        list.getChildAt(0).findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MemoryPrefs.getInstance().getExcludedApps().contains("com.example.game"));
    }
}
