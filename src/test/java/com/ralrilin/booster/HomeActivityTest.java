package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.ralrilin.booster.boost.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class HomeActivityTest {

    @Test
    public void launchShowsHomeAndBackAsksBeforeQuitting() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()) instanceof MainFragment);
        TextView memory = (TextView) activity.findViewById(R.id.txt_memory_percent_value);
        assertNotNull(memory);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tip_quit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
