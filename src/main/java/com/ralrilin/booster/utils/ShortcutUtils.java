/*
 * Adds or removes a home-screen shortcut that opens OneKeyBoostActivity by broadcasting the
 * launcher's install and uninstall shortcut actions. Both methods build the same target intent,
 * with the same flags, and the same title from app_shortcut_name. Removal sends that same pair, so
 * a change to the title or the target intent in one method must be made in the other as well.
 */
package com.ralrilin.booster.utils;

import android.content.Context;
import android.content.Intent;

import com.fanfare.phonebooster.activity.OneKeyBoostActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

public class ShortcutUtils {

    public static void addShortcut() {
        Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Context context = MBApplication.getContext();

        // 快捷方式的启动意图
        final Intent shortcutIntent = new Intent(context, OneKeyBoostActivity.class);
        // NEW_TASK lets the activity start from the launcher outside any existing task of the app;
        // CLEAR_TOP drops activities stacked above an existing instance instead of adding another
        // copy.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        // 快捷方式的标题
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_shortcut_name));

        // 不可重复创建
        installIntent.putExtra("duplicate", false);
        // 创建快捷方式的图标
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context,
                R.mipmap.one_tap_boost_icon);

        // fromContext stores the package and resource name, so the launcher loads the icon itself
        // and no bitmap is passed in the broadcast.
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // 发送广播
        context.sendBroadcast(installIntent);
    }

    public static void removeShortcut() {
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        Context context = MBApplication.getContext();
        String title = context.getString(R.string.app_shortcut_name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 设置关联程序
        Intent launcherIntent = new Intent(context, OneKeyBoostActivity.class);
        // These flags must stay identical to the ones in addShortcut, because the target intent is
        // sent along with the title to name the shortcut to remove.
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        // 发送广播
        context.sendBroadcast(intent);
    }
}
