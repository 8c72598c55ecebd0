package com.ralrilin.booster.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.memory.MemoryPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationTest {

    private HomeActivity activity;

    /** Launches the app and taps the title bar's settings button, as a user does. */
    public static HomeActivity openSettings() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.getCurrentFragment().rootView.findViewById(R.id.title_right_button));
        return activity;
    }

    /** Taps a view; ClickUtils' debounce time is static, so an earlier tap is forgotten first. */
    public static void click(View view) throws Exception {
        java.lang.reflect.Field lastClick = com.ralrilin.booster.utils.ClickUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings row titled with the given string (not its group header), laid out on a tall screen. */
    public static View row(HomeActivity activity, int titleRes) {
        RecyclerView list = (RecyclerView) activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
            if (list.getChildAt(i).findViewById(R.id.txt_badge) != null
                    && title.getText().toString().equals(activity.getString(titleRes))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    private static Intent startedActivity(String action) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no activity started for " + action);
    }

    /**
     * The app's singletons outlive a test within this JVM, holding the last test's app: let the next
     * test's app build its own, as a fresh process does.
     */
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> owner : new Class<?>[]{com.tormerio.battery.BatteryMonitor.class, BlockedNotificationManager.class,
                com.ralrilin.booster.alarm.MemoryScanner.class, com.ralrilin.booster.boost.common.FloatWindowManager.class,
                com.ralrilin.booster.permission.PermissionManager.class}) {
            java.lang.reflect.Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void titleRightButtonOpensSettingsList() throws Exception {
        activity = openSettings();

        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        RecyclerView list = (RecyclerView) activity.getCurrentFragment().rootView.findViewById(R.id.expandableListView);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void eachSwitchChangesWhatItNames() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.ralrilin.booster/com.ralrilin.booster.notification.block.BlockedNotificationService");
        activity = openSettings();
        boolean charging = ChargingModuleManager.isChargingModuleEnabled();

        click(row(activity, R.string.setting_notify_toolbar).findViewById(R.id.ckb_is_selected));
        click(row(activity, R.string.notification_block_title).findViewById(R.id.ckb_is_selected));
        click(row(activity, R.string.setting_charging).findViewById(R.id.ckb_is_selected));

        assertFalse(BoostPrefs.isNotifyToolbarEnabled());
        assertEquals(null, shadowOf((android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(665248));
        assertTrue(BlockedNotificationManager.isBlockAllowed());
        assertEquals(!charging, ChargingModuleManager.isChargingModuleEnabled());

        // on again, with the battery's sticky intent in place: posted once more, with its level
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 15).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        click(row(activity, R.string.setting_notify_toolbar).findViewById(R.id.ckb_is_selected));
        android.app.Notification toolbar = shadowOf((android.app.NotificationManager) activity.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(665248);
        View shown = toolbar.contentView.apply(activity.getApplication(), new android.widget.FrameLayout(activity.getApplication()));
        assertEquals(R.mipmap.battery_notify_11_20,
                shadowOf(((android.widget.ImageView) shown.findViewById(R.id.iv_battery)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void temperatureDialogSwitchesTheUnitOnTheHomeScreen() throws Exception {
        activity = openSettings();
        click(row(activity, R.string.setting_temperature));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BoostPrefs.isFahrenheit());
        assertEquals(activity.getString(R.string.setting_temperature_f_tip),
                ((TextView) row(activity, R.string.setting_temperature).findViewById(R.id.txt_tip)).getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.temperature_f),
                ((TextView) activity.findViewById(R.id.tv_cpu_temperature_symbol)).getText().toString());
    }

    @Test
    public void rateUsOpensTheStorePageAndFeedbackAMail() throws Exception {
        activity = openSettings();
        click(row(activity, R.string.setting_rate_us));
        assertEquals("market://details?id=com.ralrilin.booster", startedActivity(Intent.ACTION_VIEW).getDataString());

        click(row(activity, R.string.setting_feedback));
        Intent mail = startedActivity(Intent.ACTION_SEND);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);
        assertTrue(((String[]) mail.getStringArrayExtra(Intent.EXTRA_EMAIL))[0].contains("@"));
    }

    @Test
    public void ignoreListRowsShowTheirCounts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
                pkg("com.example.game"));
        MemoryPrefs.getInstance().addToExcludeList("com.example.game");
        activity = openSettings();
        TextView badge = null;
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            badge = (TextView) row(activity, R.string.setting_boost_ignore_list).findViewById(R.id.txt_badge);
            if ("1".equals(badge.getText().toString())) break;
            Thread.sleep(20);
        }
        assertEquals("1", badge.getText().toString());
        assertEquals("0", ((TextView) row(activity, R.string.setting_battery_ignore_list).findViewById(R.id.txt_badge)).getText().toString());
    }

    public static android.content.pm.PackageInfo pkg(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.name = name;
        return info;
    }
}
