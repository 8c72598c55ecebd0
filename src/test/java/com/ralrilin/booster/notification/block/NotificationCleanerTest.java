package com.ralrilin.booster.notification.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.BlockedNotificationManager.NotificationInfo;
import com.ralrilin.booster.alarm.data.NotificationDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The notification cleaner: a notification a blocked app posts is taken off the shade, listed and
 * kept in the database; entries are told apart by app, not only by the posting app's id.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private BlockedNotificationManager manager;

    @Before
    public void grantAccessAndBlockTwoApps() {
        MBApplication app = (MBApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + BlockedNotificationService.class.getName());
        for (String pkg : new String[] {CHAT, MAIL}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(app.getResources(),
                    Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
        }
        manager = BlockedNotificationManager.getInstance();
        manager.startMonitoring(true);
        manager.setPackageBlocked(CHAT, true);
        manager.setPackageBlocked(MAIL, true);
    }

    @Test
    public void blockedNotificationsAreListedStoredAndRemovedOneByOne() throws Exception {
        BlockedNotificationService service = Robolectric.setupService(BlockedNotificationService.class);
        long now = System.currentTimeMillis();
        // Both apps post with their own id 1.
        service.onNotificationPosted(post(CHAT, 1, "New message", now - 2000));
        service.onNotificationPosted(post(MAIL, 1, "New mail", now - 1000));

        List<NotificationInfo> listed = manager.getNotificationList();
        assertEquals(2, listed.size());
        assertTrue(waitForRows(2));

        // Dismissing the mail entry leaves the chat entry, though both carry id 1.
        NotificationInfo mail = listed.get(0).getPackageName().equals(MAIL) ? listed.get(0) : listed.get(1);
        manager.removeNotification(mail);

        listed = manager.getNotificationList();
        assertEquals(1, listed.size());
        assertEquals(CHAT, listed.get(0).getPackageName());
        assertTrue(waitForRows(1));
        assertEquals(CHAT, NotificationDatabase.getInstance().getAll().get(0).getPackageName());
    }

    private static StatusBarNotification post(String pkg, int id, String title, long postTime) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setContentTitle(title)
                .setContentText("text")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, 10000, 0, notification, Process.myUserHandle(), null, postTime);
    }

    /** The database is written on the manager's own thread. */
    private static boolean waitForRows(int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (NotificationDatabase.getInstance().getAll().size() == count) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
