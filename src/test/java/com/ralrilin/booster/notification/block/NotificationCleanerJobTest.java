package com.ralrilin.booster.notification.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The notification cleaner from the home page's bell: the guide sends the user to grant access,
 * the cleaner switches on, a blocked app's notification leaves the shade and is listed, tapping it
 * opens it, and clean all empties the list.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerJobTest {

    private static final String CHAT = "com.example.chat";
    private Application app;

    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private StatusBarNotification post(String title) {
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("chat://" + title)), 0);
        Notification notification = new Notification.Builder(app).setContentTitle(title).setContentText("hi")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(open).build();
        return new StatusBarNotification(CHAT, CHAT, 1, null, 10000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Whether an activity was started with the action, since the last look. */
    private boolean started(String action) {
        boolean found = false;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            found |= action.equals(i.getAction());
        }
        return found;
    }

    private static void tap(View list, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + row.getWidth() / 2f, y = at[1] - origin[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void guideActivatesCleanerWhichListsOpensAndClearsBlockedNotifications() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo chat = new PackageInfo();
        chat.packageName = CHAT;
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = CHAT;
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        run(500);
        shadowOf(app).clearNextStartedActivities();
        home.getCurrentFragment().getView().findViewById(R.id.title_notification_button).performClick();
        Intent guideIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        NotificationGuideActivity guide = Robolectric.buildActivity(NotificationGuideActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.notification_activate_button).performClick();
        assertTrue(started("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        // The user grants access in Settings; the cleaner notices within seconds.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + BlockedNotificationService.class.getName());
        for (int i = 0; i < 50 && !BlockedNotificationManager.isBlockAllowed(); i++) {
            run(200);
        }
        assertTrue(BlockedNotificationManager.isBlockAllowed());
        run(500);

        BlockedNotificationService service = Robolectric.setupService(BlockedNotificationService.class);
        StatusBarNotification posted = post("Lunch?");
        shadowOf(service).addActiveNotification(posted);
        service.onNotificationPosted(posted);
        run(200);
        assertEquals(0, service.getActiveNotifications().length);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification bar = shadowOf(notifications).getNotification(665249);
        assertNotNull(bar);
        View barView = bar.contentView.apply(app, new FrameLayout(app));
        assertEquals("1 notifications blocked", ((TextView) barView.findViewById(R.id.block_title_text)).getText().toString());

        NotificationBlockActivity page = Robolectric.buildActivity(NotificationBlockActivity.class).setup().get();
        run(500);
        View list = page.findViewById(R.id.notification_block_recyclerview);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "Lunch?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        View row = found.get(0);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        shadowOf(app).clearNextStartedActivities();
        tap(list, row);
        assertTrue(started(Intent.ACTION_VIEW));
        run(1500);
        assertEquals(0, BlockedNotificationManager.getInstance().getNotificationList().size());

        service.onNotificationPosted(post("Dinner?"));
        service.onNotificationPosted(post("Breakfast?"));
        page = Robolectric.buildActivity(NotificationBlockActivity.class).setup().get();
        run(500);
        assertEquals(2, BlockedNotificationManager.getInstance().getNotificationList().size());
        page.findViewById(R.id.notification_btn_delete).performClick();
        // The rows slide out. Robolectric draws no frames, so each frame's animation step is taken here.
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.notification_block_recyclerview);
        for (int i = 0; i < 20; i++) {
            for (int c = 0; c < rows.getChildCount(); c++) {
                Animation slide = rows.getChildAt(c).getAnimation();
                if (slide != null) {
                    slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
                }
            }
            run(100);
        }
        assertEquals(0, BlockedNotificationManager.getInstance().getNotificationList().size());
        assertEquals(0, ((RecyclerView) rows).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.notification_block_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.notification_btn_delete).getVisibility());
    }
}
