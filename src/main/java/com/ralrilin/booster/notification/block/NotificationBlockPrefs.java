/*
 * Stores notification-blocking settings in the preferences store named by PREFERENCE_NAME: the
 * user's block list of lower-cased package names, saved as one semicolon-joined string, and three
 * boolean flags. blockApp and unblockApp read the whole list, change it and write it back, so each
 * call sees what the previous one saved. getUnblockAppList instead reads a list from HSConfig.
 */
package com.ralrilin.booster.notification.block;

import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Preferences;
import com.ralrilin.booster.MBApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationBlockPrefs {
    private static final String PREFERENCE_NAME = "NotificationPrefs";
    private static final String PREFS_BLOCK_LIST_BY_USER = "PREFS_BLOCK_LIST_BY_USER";
    private static final String PRES_NOTIFICATION_NEW_BLOCK_COMING = "PRES_NOTIFICATION_NEW_BLOCK_COMING";
    private static final String PRES_NOTIFICATION_BUTTON_NEVER_CLICKED = "PRES_NOTIFICATION_BUTTON_NEVER_CLICKED";
    private static final String PRES_NOTIFICATION_ENABLE_TOOLBAR = "PRES_NOTIFICATION_ENABLE_TOOLBAR";

    /**
     * Reads the UnblockAppsList entry of the notification module config.
     */
    public static List<String> getUnblockAppList() {
        return (List<String>) HSConfig.getList("Application", "NotificationModule", "UnblockAppsList");
    }

    /**
     * Removes the package (lower-cased) from the user's block list.
     */
    public static void unblockApp(String packageName) {
        List<String> blockList = getBlockList();
        if (blockList.contains(packageName.toLowerCase())) {
            blockList.remove(packageName.toLowerCase());
            saveBlockList(blockList);
        }
    }

    /**
     * Each entry is followed by ';', so [a, b] is saved as a;b; and an empty list as an empty
     * string, which still creates the key.
     */
    public static void saveBlockList(List<String> blockList) {
        StringBuilder builder = new StringBuilder();
        for (String s : blockList) {
            builder.append(s).append(";");
        }
        Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).putString(PREFS_BLOCK_LIST_BY_USER, builder.toString());
    }

    public static List<String> getBlockList() {
        String blockString = Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).getString(PREFS_BLOCK_LIST_BY_USER, "");
        // split drops trailing empty strings, so a;b; reads back as [a, b]. The result is copied
        // into an ArrayList because Arrays.asList is fixed-size, and blockApp and unblockApp add
        // to and remove from it.
        return TextUtils.isEmpty(blockString)
                ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(blockString.split(";")));
    }

    public static boolean hasBlockList() {
        // True once any list was saved, even an empty one, which getBlockList cannot tell apart
        // from a list that was never saved.
        return Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).contains(PREFS_BLOCK_LIST_BY_USER);
    }

    public static boolean isNewBlockComing() {
        return Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).getBoolean(PRES_NOTIFICATION_NEW_BLOCK_COMING, false);
    }

    public static void setNewBlockComing(boolean comeToBlock) {
        Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).putBoolean(PRES_NOTIFICATION_NEW_BLOCK_COMING, comeToBlock);
    }

    public static boolean isButtonNeverClicked() {
        // Defaults to true until markButtonClicked writes false.
        return Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).getBoolean(PRES_NOTIFICATION_BUTTON_NEVER_CLICKED, true);
    }

    public static void markButtonClicked() {
        Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).putBoolean(PRES_NOTIFICATION_BUTTON_NEVER_CLICKED, false);
    }

    public static boolean isToolbarEnabled() {
        return Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).getBoolean(PRES_NOTIFICATION_ENABLE_TOOLBAR, false);
    }

    public static void setToolbarEnabled(boolean enabled) {
        Preferences.getInstance(MBApplication.getApplication(), PREFERENCE_NAME).putBoolean(PRES_NOTIFICATION_ENABLE_TOOLBAR, enabled);
    }

    public static void blockApp(String packageName) {
        List<String> blockList = getBlockList();
        // Lower-casing on both the lookup and the add keeps one entry per package whatever case
        // the caller passes.
        if (!blockList.contains(packageName.toLowerCase())) {
            blockList.add(packageName.toLowerCase());
            saveBlockList(blockList);
        }
    }
}
