/*
 * Starts a foreground service and builds the low-priority notification it runs under.
 * startServices starts this service and PermanentServicePartner together through the application
 * context. onCreate gets its notification from buildNotification and enters the foreground under
 * NOTIFICATION_ID only when that notification is not null. buildNotification uses a bare
 * notification before JELLY_BEAN_MR2; otherwise it hands createNotification a tap intent that
 * opens HomeActivity. Both builders catch every exception and return null, so callers must expect
 * a null notification.
 */
package com.ralrilin.booster.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

public class PermanentService extends Service {

    /**
     * PermanentServicePartner passes the same literal to startForeground, so both services post
     * under one id; changing this value alone would split them.
     */
    private static final int NOTIFICATION_ID = 665247;

    /**
     * Both starts use the application context, so this can be called from anywhere without an
     * activity.
     */
    public static void startServices() {
        Intent intent = new Intent(MBApplication.getContext(), PermanentService.class);
        MBApplication.getContext().startService(intent);
        Intent partnerIntent = new Intent(MBApplication.getContext(), PermanentServicePartner.class);
        MBApplication.getContext().startService(partnerIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If building failed, the service still runs but never enters the foreground.
        Notification notification = buildNotification();
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No intent data is read; the start mode is whatever Service returns by default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients get a null binder.
        return null;
    }

    public static Notification buildNotification() {
        try {
            Notification notification;
            // Below JELLY_BEAN_MR2 the notification has icon 0 and no text, and FLAG_NO_CLEAR
            // keeps a clear-all action from dismissing it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                notification = new Notification(0, null, System.currentTimeMillis());
                notification.flags |= Notification.FLAG_NO_CLEAR;
            } else {
                Intent intent = new Intent(MBApplication.getContext(), HomeActivity.class);
                // NEW_TASK is needed because the intent is fired from outside an activity;
                // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the top instead of
                // stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one
                // PendingIntent and refreshes its intent rather than creating a new one.
                PendingIntent pendingIntent = PendingIntent.getActivity(MBApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // A when of -1 fails the when > 0 test, so no timestamp is set; a null ticker and
                // sound with fallbackToSilent false leave the notification silent and without
                // ticker text.
                notification = createNotification(
                        MBApplication.getContext().getString(R.string.app_name),
                        MBApplication.getContext().getString(R.string.notification_foreground_content),
                        null,
                        -1,
                        null,
                        false,
                        Notification.PRIORITY_MIN,
                        pendingIntent
                );
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a notification from the parts given: an empty or null tickerText is skipped, when is
     * used only if positive, and the sound comes from soundUri or, with none and fallbackToSilent
     * set, from the default-sound flag. Priority is applied only on JELLY_BEAN and later. Returns
     * null if anything throws.
     */
    private static Notification createNotification(String title, String message, String tickerText, long when, Uri soundUri, boolean fallbackToSilent,
                                                   int notificationPriority, PendingIntent pendingIntent) {
        try {
            Notification nt;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                nt = new Notification();
                if (!TextUtils.isEmpty(tickerText)) {
                    nt.tickerText = tickerText;
                }
                nt.flags |= Notification.FLAG_AUTO_CANCEL;
                if (soundUri != null) {
                    nt.sound = soundUri;
                } else if (fallbackToSilent) {
                    nt.defaults |= Notification.DEFAULT_SOUND;
                }

                nt.icon = R.mipmap.app_icon;
            } else {
                Notification.Builder builder = new Notification.Builder(MBApplication.getContext());

                if (!TextUtils.isEmpty(tickerText)) {
                    builder.setTicker(tickerText);
                }

                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.mipmap.app_icon);

                // Auto-cancel makes a tap on the notification dismiss it after the content intent
                // fires.
                builder.setAutoCancel(true);

                if (when > 0) {
                    builder.setWhen(when);
                }

                if (soundUri != null) {
                    builder.setSound(soundUri);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(notificationPriority);
                }
                // The default-sound flag is added to the finished notification because the builder
                // above only receives an explicit uri.
                nt = builder.getNotification();
                if (soundUri == null && fallbackToSilent) {
                    nt.defaults |= Notification.DEFAULT_SOUND;
                }
            }

            return nt;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
