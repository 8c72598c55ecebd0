/*
 * Keeps an ongoing notification that shows how many notifications have been blocked, with up to
 * three recent app icons, and makes it blink on request. The constructor subscribes to the
 * "NOTIFICATION_BLOCKED_BAR_UPDATE" session event. Payload 0 rebuilds or cancels the notification,
 * and payload 1 starts the blink sequence on blinkHandler. Every path ends in updateRemoteViews,
 * which reads the count and recent list from BlockedNotificationManager, fills a RemoteViews and
 * reposts it under one fixed id, so each post replaces the previous bar instead of adding another.
 */
package com.ralrilin.booster.notification.block;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.tormerio.commons.utils.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.utils.SystemUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 管理通知栏展示的通知拦截数目信息，展示位置：NotificationManager
 */
public class NotificationBarManager {
    /**
     * Obtained once in the constructor and used for every notify and cancel below.
     */
    private NotificationManager notificationManager;
    /**
     * Handler() binds to the constructing thread's looper, so this manager must be created on a
     * looper thread. One scheduleBlink gives two highlight cycles: highlight at 500 ms, restore at
     * 1000, highlight at 1500, restore at 2000, then blinkCount resets to 1. Each step builds a
     * fresh RemoteViews.
     */
    private Handler blinkHandler = new Handler() {
        int blinkCount = 1;

        @Override
        public void handleMessage(Message msg) {
            // Each step sets only the background colour here. updateRemoteViews then adds the
            // layout visibility, count text and icons before reposting, so the bar is never posted
            // with just the background.
            RemoteViews remoteViews = new RemoteViews(MBApplication.getContext().getPackageName(), R.layout.notification_block_view);
            switch (msg.what) {
                case 0:
                    remoteViews.setInt(R.id.notification_bar_background, "setBackgroundResource", R.color.notification_block_blink_highlight);
                    blinkHandler.sendEmptyMessageDelayed(1, 500);
                    break;

                case 1:
                    remoteViews.setInt(R.id.notification_bar_background, "setBackgroundResource", R.color.notify_color_background);
                    // After the first restore blinkCount is 1, so one more highlight is queued.
                    // After the second restore it is 2, so the chain stops and the counter resets.
                    if (blinkCount < 2) {
                        blinkCount++;
                        blinkHandler.sendEmptyMessageDelayed(0, 500);
                    } else {
                        blinkCount = 1;
                    }
                    break;

                default:
                    break;
            }

            updateRemoteViews(remoteViews);
        }
    };


    public NotificationBarManager() {
        notificationManager = (NotificationManager) MBApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Only Integer payloads are expected. Null and values other than 0 and 1 are ignored.
        MBApplication.sessionTracker.addObserver(this, "NOTIFICATION_BLOCKED_BAR_UPDATE", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null) {
                    switch ((Integer) data) {
                        case 0:
                            refreshNotification();
                            break;

                        case 1:
                            scheduleBlink();
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    private void refreshNotification() {
        // When blocking is no longer allowed, the bar is removed using the same id that
        // updateRemoteViews posts under.
        if (BlockedNotificationManager.isBlockAllowed()) {
            updateRemoteViews(new RemoteViews(MBApplication.getContext().getPackageName(), R.layout.notification_block_view));
        } else {
            notificationManager.cancel(665249);
        }
    }

    private void scheduleBlink() {
        // Only the first highlight is queued here. The handler chains the later steps itself, so
        // this returns at once.
        blinkHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void updateRemoteViews(RemoteViews views) {
        Logger.debug("updateBlockNotificationRemoteView");
        int blockedCount = BlockedNotificationManager.getInstance().getBlockedCount();

        // With a zero count only the empty-state text is switched on. The title text and icons are
        // left as in the freshly inflated layout, because their container is hidden.
        if (blockedCount == 0) {
            updateVisibleLayout(views, blockedCount);
        } else {
            updateVisibleLayout(views, blockedCount);
            views.setTextViewText(R.id.block_title_text, String.format(MBApplication.getContext().getString(R.string.notification_block_text), blockedCount));
            updateRecentIcons(views);
        }
        // Posting with the fixed id replaces any earlier bar, so repeated refreshes never stack
        // notifications.
        notificationManager.notify(665249, buildNotification(views));
    }

    private void updateVisibleLayout(RemoteViews views, int blockedCount) {
        Logger.debug("updateRemoteViewVisibleLayout");
        views.setViewVisibility(R.id.block_notifications_not_empty_layout, blockedCount == 0 ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.block_notifications_empty_textview, blockedCount != 0 ? View.GONE : View.VISIBLE);
    }

    private void updateRecentIcons(RemoteViews views) {
        Logger.debug("updateRecentNotificationIcons");
        // Up to three entries are requested. The loop below also stops at three, so no more than
        // three slots are ever filled.
        List<BlockedNotificationManager.NotificationInfo> recentNotifications = BlockedNotificationManager.getInstance().getRecentNotifications(3);
        int recentIconSize = recentNotifications.size();
        // Hides all icons first so that only the icons set below are shown.
        hideRecentIcons(views);
        // The ellipsis appears only when exactly three recents came back. For example, 2 recents
        // show icons 0 and 1 and leave icon 2 and the ellipsis hidden.
        if (recentIconSize == 3) {
            views.setViewVisibility(R.id.recentest_notification_icon_ellipses, View.VISIBLE);
        }
        for (int i = 0; i < 3 && i < recentIconSize; i++) {
            try {
                // The view id is found by building the field name from the index, so the layout
                // ids must be named recentest_notification_icon_0 to _2. The R.id instance passed
                // to getInt is ignored for a static field.
                Field iconField = com.ralrilin.booster.R.id.class.getField("recentest_notification_icon_" + i);
                int id = iconField.getInt(new R.id());
                Drawable icon = recentNotifications.get(i).getAppIcon();
                views.setViewVisibility(id, View.VISIBLE);
                views.setImageViewBitmap(id, SystemUtils.drawableToBitmap(icon));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                // If a lookup fails the method stops, so the remaining slots keep the hidden state
                // set by hideRecentIcons.
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private void hideRecentIcons(RemoteViews views) {
        views.setViewVisibility(R.id.recentest_notification_icon_0, View.GONE);
        views.setViewVisibility(R.id.recentest_notification_icon_1, View.GONE);
        views.setViewVisibility(R.id.recentest_notification_icon_2, View.GONE);
        views.setViewVisibility(R.id.recentest_notification_icon_ellipses, View.GONE);
    }

    private Notification buildNotification(RemoteViews views) {
        int priority;
        // On Jelly Bean and later the builder gets PRIORITY_MAX, and older releases get the raw
        // value 64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            priority = Notification.PRIORITY_MAX;
        } else {
            priority = 64;
        }
        Intent intent = new Intent(MBApplication.getContext(), NotificationBlockActivity.class);
        intent.putExtra("is_start_from_bar", true);

        // The task stack places NotificationBlockActivity's declared parent activities beneath it,
        // so Back after tapping the bar returns through them instead of leaving the app.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(MBApplication.getContext());
        taskStackBuilder.addParentStack(NotificationBlockActivity.class);
        taskStackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each rebuild.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing keeps the bar from being swiped away, and setWhen(0) gives it a fixed
        // timestamp.
        return new NotificationCompat.Builder(MBApplication.getContext()).setOngoing(true).setSmallIcon(R.mipmap.notification_block_protect).setPriority(priority).setContent(views).setContentIntent(pendingIntent).setWhen(0).build();
    }
}
