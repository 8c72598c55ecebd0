package com.tormerio.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.ralrilin.booster.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    @Test
    public void firstLaunchAlertIsShownOnceOnTheHomeScreen() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome to Booster", String.valueOf(shadowOf(dialog).getTitle()));
        dialog.dismiss();
        first.pause().stop().destroy();

        // the home screen made again in the same launch shows it no more
        ShadowAlertDialog.reset();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        second.pause().stop().destroy();
    }
}
