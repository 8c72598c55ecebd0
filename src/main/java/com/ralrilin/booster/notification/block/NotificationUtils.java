/*
 * Static helpers for the notification-blocking feature: launching apps and this feature's pages,
 * checking whether this app is an enabled notification listener, expanding the status bar, and
 * turning a StatusBarNotification into a NotificationInfo. Helpers that get no activity start from
 * the application context with NEW_TASK. buildNotificationInfo copies the fixed fields from the
 * StatusBarNotification. It then fills title and text either from the notification extras or, on
 * older releases, by reading RemoteViews actions through reflection.
 */
package com.ralrilin.booster.notification.block;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {

    public static boolean isJellyBeanMr2OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static void launchApp(String pkgName) {
        Intent intentToStartDetail = MBApplication.getContext().getPackageManager()
                .getLaunchIntentForPackage(pkgName);
        // Packages without a launcher entry give null and are silently ignored. NEW_TASK is
        // required because the start comes from the application context.
        if (intentToStartDetail == null) {
            return;
        }
        intentToStartDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MBApplication.getContext().startActivity(intentToStartDetail);
    }

    public static void openNotificationBlockPage(Activity activity) {
        Intent intent;
        // Without blocking permission the guide page opens instead, with NO_HISTORY so it is
        // dropped from the back stack once left.
        if (BlockedNotificationManager.isBlockAllowed()) {
            intent = new Intent(activity, NotificationBlockActivity.class);
        } else {
            intent = new Intent(activity, NotificationGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public static void openNotificationListenerSettings() {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MBApplication.getContext().startActivity(intent);
    }

    public static boolean isNotificationListenerEnabled() {
        String pkgName = MBApplication.getContext().getPackageName();
        // The setting holds flattened component names joined by colons, such as
        // "pkg/.Svc:other/.Svc". A match on package alone is enough, so any listener component of
        // this app counts. Entries that fail to parse are skipped, and a null or empty setting
        // gives false.
        final String flat = Settings.Secure.getString(MBApplication.getContext().getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    // Opens the notification shade through the hidden StatusBarManager API
    public static void expandStatusBar() {
        try {
            Object statusBarService = MBApplication.getContext().getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            // API 17 and later call expandNotificationsPanel, and earlier releases call expand.
            // Any exception from lookup or invocation is only printed.
            Method expand = Build.VERSION.SDK_INT >= 17 ? statusBarManager.getMethod("expandNotificationsPanel")
                    : statusBarManager.getMethod("expand");
            expand.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openNotificationSettingPage() {
        Intent intent = new Intent(MBApplication.getContext(), NotificationSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SettingType 0 opens the settings page in its done-button mode.
        intent.putExtra("SettingType", 0);
        MBApplication.getContext().startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static BlockedNotificationManager.NotificationInfo buildNotificationInfo(StatusBarNotification sbn) {
        // A key is only available from Lollipop on. On KitKat and later, title and text come from the
        // extras; otherwise they come from the RemoteViews.
        BlockedNotificationManager.NotificationInfo notificationInfo = new BlockedNotificationManager.NotificationInfo(
                sbn.getPackageName(), sbn.getPostTime(), sbn.getNotification());
        notificationInfo.setContentIntent(sbn.getNotification().contentIntent);
        notificationInfo.setId(sbn.getId());
        // The tag is stored through setCategory and, below, the key through setSubtitle, so those
        // fields carry identifiers rather than display text.
        notificationInfo.setCategory(sbn.getTag());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationInfo.setSubtitle(sbn.getKey());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fillFromExtras(notificationInfo);
        } else {
            fillFromRemoteViews(notificationInfo);
        }
        return notificationInfo;
    }

    private static void fillFromExtras(BlockedNotificationManager.NotificationInfo info) {
        // If the extras cannot be read, title and text stay unset.
        Bundle bundle = getNotificationExtras(info.getNotification());
        if (bundle != null) {
            String title = getExtraTitle(bundle);
            info.setTitle(title);
            String text = getExtraText(bundle);
            info.setText(text);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static Bundle getNotificationExtras(Notification notification) {
        Bundle bundle = null;
        try {
            // The public extras field is read reflectively. On failure the error is printed and
            // null is returned.
            Field field = notification.getClass().getField("extras");
            bundle = (Bundle) field.get(notification);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    private static String getExtraTitle(Bundle bundle) {
        CharSequence normalTitle = bundle.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence hugeTitle = bundle.getCharSequence(Notification.EXTRA_TITLE_BIG);
        // The big title wins when present. Title "A" with big title "B" gives "B", "A" alone gives
        // "A", and neither gives an empty string.
        if (!TextUtils.isEmpty(normalTitle)) {
            return TextUtils.isEmpty(hugeTitle) ? String.valueOf(normalTitle) : String.valueOf(hugeTitle);
        } else {
            return TextUtils.isEmpty(hugeTitle) ? "" : String.valueOf(hugeTitle);
        }
    }

    private static String getExtraText(Bundle bundle) {
        String text = null;
        CharSequence normalText = bundle.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence[] textLines = bundle.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        CharSequence hugeText = textLines == null ? null : TextUtils.join("\n", textLines);
        CharSequence info = bundle.getCharSequence(Notification.EXTRA_SUB_TEXT);
        // The order of preference is the text, then all text lines joined by newlines, then the
        // sub text. For example, no text with lines ["x","y"] gives "x\ny", and null is returned
        // when all three are empty.
        if (!TextUtils.isEmpty(normalText)) {
            text = normalText.toString();
        } else if (!TextUtils.isEmpty(hugeText)) {
            text = hugeText.toString();
        } else if (!TextUtils.isEmpty(info)) {
            text = info.toString();
        }
        return text;
    }

    // Reads title and text out of the RemoteViews actions via reflection
    private static void fillFromRemoteViews(BlockedNotificationManager.NotificationInfo info) {
        RemoteViews remoteViews = info.getNotification().contentView;
        // bigContentView is only consulted from Jelly Bean on, so earlier releases with no
        // contentView get no title or text.
        if (remoteViews == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            remoteViews = info.getNotification().bigContentView;
        }

        if (remoteViews != null) {
            Class<?> remoteViewClz = remoteViews.getClass();
            try {
                Map<Integer, String> infoIdMap = new HashMap<Integer, String>();
                // The private mActions list is read. Each action's value and type fields are
                // looked up on its own class, and viewId is looked up on its superclass.
                Field outerFields = remoteViewClz.getDeclaredField("mActions");
                outerFields.setAccessible(true);
                @SuppressWarnings("unchecked")
                ArrayList<Object> actions = (ArrayList<Object>) outerFields
                        .get(remoteViews);
                for (Object action : actions) {

                    Integer viewId = null;
                    Integer type = null;
                    Object value = null;
                    Field[] innerFields = action.getClass().getDeclaredFields();

                    Field[] innerFields2 = action.getClass().getSuperclass().getDeclaredFields();

                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = Integer.valueOf(field.getInt(action));
                        }
                    }

                    for (Field field : innerFields2) {
                        field.setAccessible(true);
                        if (field.getName().equals("viewId")) {
                            viewId = Integer.valueOf(field.getInt(action));
                        }
                    }

                    // Actions missing any of the three fields are skipped, and only types 9 and 10
                    // are kept. A later action for the same view overwrites an earlier one.
                    if (value != null && type != null && viewId != null) {
                        if (type.intValue() == 9 || type.intValue() == 10) {
                            infoIdMap.put(viewId, value.toString());
                        }
                    }
                }

                // The title comes from the platform title view and the text from view 16908309. A
                // view with no entry sets null.
                info.setTitle(infoIdMap.get(android.R.id.title));
                info.setText(infoIdMap.get(16908309));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
