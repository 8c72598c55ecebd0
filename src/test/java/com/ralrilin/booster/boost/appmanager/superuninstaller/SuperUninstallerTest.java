package com.ralrilin.booster.boost.appmanager.superuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Super Uninstaller: the Uninstall button asks the system to remove the first app selected on the
 * current page, and the lists keep their apps while it does.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperUninstallerTest {

    @Test
    public void uninstallButtonStartsRemovalOfTheFirstSelectedApp() {
        AppListManager apps = AppListManager.getInstance();
        apps.clearAll();
        apps.addItem(app("com.example.kept"));
        apps.addItem(app("com.example.unwanted"));

        SuperUninstallerActivity activity = Robolectric.buildActivity(SuperUninstallerActivity.class).setup().get();
        // The screen clears any earlier selection when it opens; the user then ticks one app.
        apps.findByPackageName("com.example.unwanted").setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.superuninstaller_btn_uninstall).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.example.unwanted", started.getDataString());
        assertEquals(2, apps.getGroups().get(0).size());
    }

    private static AppInfo app(String pkg) {
        AppInfo info = new AppInfo();
        info.setPackageName(pkg);
        info.setAppName(pkg);
        return info;
    }
}
