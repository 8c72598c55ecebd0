package com.ralrilin.booster.notification.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.tormerio.c.events.EventBus;
import com.tormerio.commons.config.HSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the cleaner rests on: the settings screen blocks and unblocks an app, the list
 * groups what was blocked by day, newest first, and the remote switch leaves the user's choice.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerRulesTest {

    private static final String CHAT = "com.example.chat";
    private Application app;

    private StatusBarNotification post(String title, long postTime) {
        Notification n = new Notification.Builder(app).setContentTitle(title).setContentText("hi")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        return new StatusBarNotification(CHAT, CHAT, 1, null, 10000, 0, n, Process.myUserHandle(), null, postTime);
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void settingsBlockAndUnblockAnAppAndTheListGroupsByDay() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        chat.applicationInfo.name = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + BlockedNotificationService.class.getName());
        BlockedNotificationManager.getInstance().startMonitoring(true);
        shadowOf(Looper.getMainLooper()).idle();
        BlockedNotificationService service = Robolectric.setupService(BlockedNotificationService.class);

        NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup apps = (ViewGroup) settings.findViewById(R.id.notification_setting_recyclerview);
        View row = null;
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (texts(apps.getChildAt(i), new ArrayList<String>()).contains("Chat")) {
                row = apps.getChildAt(i);
            }
        }
        assertTrue(BlockedNotificationManager.getInstance().isBlockedPackage(CHAT));
        row.performClick();
        StatusBarNotification kept = post("Kept", System.currentTimeMillis());
        shadowOf(service).addActiveNotification(kept);
        service.onNotificationPosted(kept);
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(0, BlockedNotificationManager.getInstance().getNotificationList().size());

        row.performClick();
        long day = 24 * 60 * 60 * 1000L;
        service.onNotificationPosted(post("Old", System.currentTimeMillis() - day));
        service.onNotificationPosted(post("New", System.currentTimeMillis()));
        assertEquals(2, BlockedNotificationManager.getInstance().getNotificationList().size());

        NotificationBlockActivity page = Robolectric.buildActivity(NotificationBlockActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(page.findViewById(R.id.notification_block_recyclerview), new ArrayList<String>());
        int today = shown.indexOf(app.getString(R.string.notification_block_today_text));
        int yesterday = shown.indexOf(app.getString(R.string.notification_block_yesterday_text));
        assertTrue(shown.toString(), today >= 0 && today < shown.indexOf("New"));
        assertTrue(shown.toString(), shown.indexOf("New") < yesterday && yesterday < shown.indexOf("Old"));

        // The remote switch turns the cleaner off, the home screen opens, then the switch turns it on
        // again: the user's choice to block stands.
        Map<String, Object> config = ReflectionHelpers.getStaticField(HSConfig.class, "config");
        Map<String, Object> off = new HashMap<>(config);
        off.put("Application", Collections.singletonMap("FunctionSwitch",
                Collections.singletonMap("enableNotification", false)));
        ReflectionHelpers.setStaticField(HSConfig.class, "config", off);
        EventBus.broadcast("hs.commons.config.CONFIG_CHANGED");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BlockedNotificationManager.isBlockAllowed());
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(HSConfig.class, "config", config);
        EventBus.broadcast("hs.commons.config.CONFIG_CHANGED");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BlockedNotificationManager.isBlockAllowed());
    }
}
