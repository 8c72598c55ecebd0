package com.ralrilin.booster.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class SettingsNavigationTest {

    @Test
    public void titleRightButtonOpensSettingsList() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // ClickUtils' debounce time is static: forget a click made by an earlier test
        java.lang.reflect.Field lastClick = com.ralrilin.booster.utils.ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        activity.getCurrentFragment().rootView.findViewById(R.id.title_right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
