/*
 * Listens to notifications as they are posted to the status bar. While blocking is allowed, it
 * removes clearable ones whose package the blocked-notification manager lists. Each removed
 * notification is first turned into a NotificationInfo. Only entries with a non-empty title or
 * text are stored in the manager, and each stored entry is followed by a bar-update event.
 */
package com.ralrilin.booster.notification.block;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.tormerio.commons.utils.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.BlockedNotificationManager;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlockedNotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Logger.debug("onNotificationPosted:" + notification);

        // The null guard and the global switch come first, so no package lookup happens while
        // blocking is off.
        if (notification != null && BlockedNotificationManager.isBlockAllowed()) {
            // Notifications that are not clearable, such as ongoing or no-clear ones, are never
            // cancelled or recorded.
            if (BlockedNotificationManager.getInstance().isBlockedPackage(notification.getPackageName()) && notification.isClearable()) {
                BlockedNotificationManager.NotificationInfo info = NotificationUtils.buildNotificationInfo(notification);
                // Cancelling happens before the emptiness check, so a blocked notification with
                // neither title nor text is still removed but never recorded.
                cancelBlockedNotification(info);

                if (!TextUtils.isEmpty(info.getTitle()) || !TextUtils.isEmpty(info.getText())) {
                    BlockedNotificationManager.getInstance().addNotification(info);

                    // Sent only after an entry is stored, so listeners get one update for each
                    // recorded notification.
                    MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);

                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    }

    private void cancelBlockedNotification(BlockedNotificationManager.NotificationInfo info) {
        // The single-string cancel is the API 21 form. Below that, or with an empty subtitle, the
        // package/tag/id form is used, with the tag kept in category and the posting app's id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(info.getSubtitle())) {
            cancelNotification(info.getSubtitle());
        }
        else {
            cancelNotification(info.getPackageName(), info.getCategory(), info.getId());
        }
    }
}
