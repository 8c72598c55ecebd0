package com.ralrilin.booster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MBApplication.class)
public class IntentHandlerTest {

    @Test
    public void coldStartRedirectOpensTheNamedScreenOverHomeOnce() {
        Intent intent = IntentHandler.createIntent(SettingsFragment.class.getName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // MainFragment was not attached yet when onCreate handled the intent; the redirect waited.
        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.getIntent().hasExtra("REDIRECT_TO_FRAGMENT"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof MainFragment);
    }
}
