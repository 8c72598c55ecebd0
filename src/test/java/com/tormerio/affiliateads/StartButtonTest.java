package com.tormerio.affiliateads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartButtonTest {

    /** The last-visit key of the home screen's button (libAffiliateAds.StartButton.Button1). */
    private static final String READ_TIME = "com.tormerio.affiliateads.startbutton.read.time.libAffiliateAds,StartButton,Button1,";
    /** TimeInterval's default, in minutes. */
    private static final long INTERVAL_MS = 14400L * 60 * 1000;

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    private StartButton createButton() {
        // as MainFragment makes it for the home screen's title bar
        StartButton button = AdFactory.getInstance().create(activity, "Button1", "assets://pic2");
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @Test
    public void redDotShowsOnceTheIntervalHasPassedAndHidesOnTap() {
        prefs.edit().putLong(READ_TIME, System.currentTimeMillis() - INTERVAL_MS + 60000).commit();
        assertFalse(createButton().isRedDotVisible());

        prefs.edit().putLong(READ_TIME, System.currentTimeMillis() - INTERVAL_MS - 60000).commit();
        StartButton button = createButton();
        assertTrue(button.isRedDotVisible());

        long beforeTap = System.currentTimeMillis();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(button.isRedDotVisible());
        assertTrue(prefs.getLong(READ_TIME, 0) >= beforeTap);
        // the "ihs" wall of config.ya opens
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AffiliateAdsActivity.class.getName(), started.getComponent().getClassName());
    }
}
