/*
 * Turns one AlarmNotificationData into a notification with a custom layout. build() takes the
 * small icon and delete intent from the data and fills a RemoteViews layout with the data's icon,
 * title, description and button text. It attaches one broadcast PendingIntent to both the
 * notification body and the layout's button, so either tap sends the same broadcast with the
 * redirect target, type and content as extras.
 */
package com.ralrilin.booster.notification.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

public class AlarmNotificationBuilder {
    /**
     * Source of every value shown, and of the type number used as the request code for both
     * PendingIntents.
     */
    private AlarmNotificationData alarmData;

    public AlarmNotificationBuilder(AlarmNotificationData data) {
        this.alarmData = data;
    }


    public Notification build() {
        Notification n = new NotificationCompat.Builder(MBApplication.getContext())
                .setSmallIcon(alarmData.getSmallIcon())
                .setDeleteIntent(alarmData.getDeleteIntent())
                .setContent(buildRemoteViews())
                .setContentIntent(buildContentIntent())
                .setAutoCancel(true)
                .setWhen(0)
                .build();

        return n;
    }

    private RemoteViews buildRemoteViews() {
        RemoteViews remoteView = new RemoteViews(MBApplication.getContext().getPackageName(), R.layout.notification_alarm_view);
        remoteView.setImageViewResource(R.id.alarm_notification_icon, alarmData.getIcon());
        remoteView.setTextViewText(R.id.alarm_notification_title, alarmData.getTitle());
        remoteView.setTextViewText(R.id.notification_alarm_btn, alarmData.getButtonText());
        remoteView.setTextViewText(R.id.alarm_notification_description, alarmData.getDescription());
        // The button reuses buildContentIntent, so a button press and a body tap deliver the same
        // broadcast.
        remoteView.setOnClickPendingIntent(R.id.notification_alarm_btn, buildContentIntent());

        return remoteView;
    }

    private PendingIntent buildContentIntent() {
        Intent intent = new Intent("ACTION_ALARM_ENTER_CLEAN_FRAGMENT");
        intent.putExtra("REDIRECT_TO_FRAGMENT", alarmData.getRedirectFragment());
        intent.putExtra("TYPE_ALARM_NOTIFICATION", alarmData.getType());
        intent.putExtra("CONTENT_ALARM_NOTIFICATION", alarmData.getContent());
        // The type doubles as the request code, so with FLAG_UPDATE_CURRENT a later alarm of the
        // same type reuses the existing PendingIntent and replaces its extras rather than adding a
        // second one.
        return PendingIntent.getBroadcast(MBApplication.getContext(), alarmData.getType(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
