package com.ralrilin.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralrilin.booster.service.PermanentService;
import com.ralrilin.booster.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

// NATIVE: the home page's count-up animators reach MainFragment's private setters as Android's do.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void appStartsItsManagersAndHomeShowsTheDeviceValues() {
        MBApplication app = (MBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MBApplication.serviceManager);
        assertNotNull(MBApplication.cleanerManager);
        assertNotNull(MBApplication.notificationManager);
        assertNotNull(MBApplication.processManager);
        assertNotNull(app.adPool);
        assertEquals(PermanentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The device: a quarter of the memory free, 400 of 1000 storage blocks free, battery at 42%.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = SystemUtils.getTotalMemory() / 4;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 400, 400);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getString(R.string.app_name), text(home, R.id.title_label));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dashboardbar).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_btn_boost).getVisibility());
        assertEquals("75", text(home, R.id.txt_memory_percent_value));
        assertEquals("60", text(home, R.id.txt_junk_size_value));
        assertEquals("42", text(home, R.id.txt_battery_percent_value));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cpu_appmanager_view).getVisibility());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
