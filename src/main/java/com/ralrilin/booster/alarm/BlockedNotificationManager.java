/*
 * Keeps the notifications intercepted from blocked apps: an in-memory, newest-first cache of
 * NotificationInfo entries backed by NotificationDatabase, the list of selectable non-system apps,
 * and the list of blocked package names. Database writes, app-list edits and the
 * notification-access polling run on one background HandlerThread through handler, while the
 * caches are read and changed from the calling thread. startMonitoring loads all three caches when
 * any is missing, then purges entries older than seven days or from apps no longer installed or
 * blocked; stopMonitoring drops all three caches and turns the toolbar preference off. Removals,
 * clears, block changes and start/stop broadcast NOTIFICATION_BLOCKED_BAR_UPDATE through the
 * session tracker.
 */
package com.ralrilin.booster.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.data.NotificationDatabase;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.notification.DateTimeUtils;
import com.ralrilin.booster.notification.block.NotificationBarManager;
import com.ralrilin.booster.notification.block.NotificationBlockPrefs;
import com.ralrilin.booster.notification.block.NotificationUtils;
import com.ralrilin.booster.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MB 通知拦截业务流程
 */
public class BlockedNotificationManager {
    /**
     * Recent entries, newest first; null until initTemporaryData runs and again after
     * stopMonitoring. initTemporaryData fills it only with entries filterRecent accepts, but
     * addNotification inserts at index 0 without filtering.
     */
    public List<NotificationInfo> notificationInfos;

    /**
     * Null until getBlockedApps or initTemporaryData loads it; changed later on the handler thread
     * by MSG_ADD_APP and MSG_REMOVE_APP.
     */
    private List<BoostItemData> appList;//存储可以选择的app列表（图标和app-package）

    /**
     * Mirrors the block list saved in NotificationBlockPrefs; null until initBlockedPackages runs
     * and again after stopMonitoring.
     */
    private List<String> blockedPackages;//存储被拦截app的包名
    /**
     * Created the first time startMonitoring finds blocking allowed.
     */
    private NotificationBarManager blockHelper;
    /**
     * Bound to the looper of the background thread made in initHandler; posted database work and
     * messages run there one at a time, in posting order.
     */
    private Handler handler;

    //从通知栏解析出的数据
    public static class NotificationInfo {
        private String packageName;
        private Notification notification;
        private String title;
        private String text;
        private String subtitle;
        private String category;
        private long postTime;
        private int priority;
        private int id;
        private PendingIntent contentIntent;

        public NotificationInfo() {
        }

        /**
         * The id stays 0 until setId is called.
         */
        public NotificationInfo(String packageName, long postTime, Notification notification) {
            this.packageName = packageName;
            this.notification = notification;
            this.postTime = postTime;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public Notification getNotification() {
            return notification;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public long getPostTime() {
            return postTime;
        }

        public void setPostTime(long postTime) {
            this.postTime = postTime;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public PendingIntent getContentIntent() {
            return contentIntent;
        }

        public void setContentIntent(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        /**
         * Looks the icon up from the current package on each call; nothing is cached here.
         */
        public Drawable getAppIcon() {
            return AppUtils.getAppIcon(packageName);
        }

        /**
         * The posting app's id, its package and the post time together name one entry.
         */
        @Override
        public boolean equals(Object object) {
            NotificationInfo other = (NotificationInfo) object;
            // TextUtils.equals treats two null package names as equal. List.remove and removeAll
            // on notificationInfos use this comparison, so an entry to remove only has to match on
            // these three fields, not be the same object.
            return id == other.id && postTime == other.postTime && android.text.TextUtils.equals(packageName, other.packageName);
        }

        @Override
        public String toString() {
            return "NotificationInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", notification=" + notification +
                    ", title='" + title + '\'' +
                    ", text='" + text + '\'' +
                    ", postTime=" + postTime +
                    ", id=" + id +
                    '}';
        }
    }

    private static BlockedNotificationManager instance;

    /**
     * Lazily creates the singleton; the first call also starts the background thread and registers
     * the config observer.
     */
    public static synchronized BlockedNotificationManager getInstance() {
        if (instance == null) {
            instance = new BlockedNotificationManager();
        }
        return instance;
    }


    /**
     * @return 是否允许拦截
     */
    public static boolean isBlockAllowed() {
        // All four checks must pass: the remote FunctionSwitch flag, the JellyBeanMr2 version
        // check, the user's toolbar preference, and notification-listener access.
        return isEnabledInConfig()
                && NotificationUtils.isJellyBeanMr2OrAbove()
                && NotificationBlockPrefs.isToolbarEnabled()
                && isAuthorized();
    }

    public static boolean isAuthorized() {
        return NotificationUtils.isNotificationListenerEnabled();
    }

    public static boolean isEnabledInConfig() {
        return HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableNotification");
    }

    public static void setBlockEnabled(boolean enable) {
        NotificationBlockPrefs.setToolbarEnabled(enable);
        // Only flips the preference and broadcasts; it neither starts nor stops monitoring.
        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
    }

    public static boolean isActive() {
        // Unlike isBlockAllowed, this ignores the user preference and listener access, so it can
        // be true while blocking is off.
        return isEnabledInConfig() && NotificationUtils.isJellyBeanMr2OrAbove();
    }


    private BlockedNotificationManager() {
        initHandler();
        // Follows remote config changes. Enabling restarts monitoring without forcing the user
        // preference on. Disabling drops every cache and keeps the user preference.
        MBApplication.sessionTracker.addObserver(this, "hs.commons.config.CONFIG_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (isEnabledInConfig()) {
                    startMonitoring(false);
                } else {
                    // stopMonitoring writes false to the toolbar preference, so the user's value
                    // is read before the call and written back after it.
                    boolean userEnabled = NotificationBlockPrefs.isToolbarEnabled();
                    stopMonitoring();
                    NotificationBlockPrefs.setToolbarEnabled(userEnabled);
                }
            }
        });
    }

    public boolean isDataLoaded() {
        return appList != null && blockedPackages != null && notificationInfos != null;
    }

    private boolean isDataMissing() {
        // The exact negation of isDataLoaded; if any one cache is null, initTemporaryData reloads
        // all three.
        return appList == null || blockedPackages == null || notificationInfos == null;
    }

    /**
     * @return 返回通知中心的通知数量
     */
    public int getBlockedCount() {
        // Counts only what getNotificationList keeps; while the cache is unloaded, each call reads
        // the whole database.
        return getNotificationList().size();
    }

    public List<BoostItemData> getBlockedApps() {
        // Loads only appList, not the other caches. The copy means edits to the returned list do
        // not reach appList.
        if (appList == null) {
            appList = loadAppList();
        }
        return new ArrayList<>(appList);
    }

    /**
     * reference {@link #filterRecent(List)}
     */
    public List<NotificationInfo> getNotificationList() {
        // When the cache is unloaded, this reads the database but does not store the result.
        // Either way, filterRecent keeps only entries from the last seven days, not dated in the
        // future, and from blocked packages; it returns nothing while blocking is not allowed.
        return filterRecent(notificationInfos == null ? loadSortedNotifications() : notificationInfos);
    }

    private List<NotificationInfo> loadSortedNotifications() {
        final List<NotificationInfo> notificationList = NotificationDatabase.getInstance().getAll();
        Collections.sort(notificationList, new Comparator<NotificationInfo>() {
            @Override
            public int compare(NotificationInfo lhs, NotificationInfo rhs) {
                // Compares with > and < rather than subtracting, so a large long difference cannot
                // overflow an int. Equal times keep their database order because Collections.sort
                // is stable.
                return rhs.postTime > lhs.postTime ? 1 : (rhs.postTime < lhs.postTime ? -1 : 0);
            }
        });
        return notificationList;
    }

    private List<BoostItemData> loadAppList() {
        // Keeps every installed app that AppUtils does not report as a system app.
        List<BoostItemData> oldList = AppUtils.getInstalledApps();
        List<BoostItemData> newList = new ArrayList<>();
        for (BoostItemData item : oldList) {
            if (!AppUtils.isSystemApp(item.getPackageName())) {
                newList.add(item);
            }
        }
        return newList;
    }

    public String getCountText() {
        int count = getBlockedCount();
        return toCountLabel(count);
    }

    public void startMonitoring(boolean enableBlock) {
        Logger.debug("start ----------------");
        // Only true forces the user preference on; false keeps whatever the user chose.
        if (enableBlock) {
            NotificationBlockPrefs.setToolbarEnabled(true);
        }
        Logger.debug("isNotificationMonitorAllowed: " + isBlockAllowed());
        if (isBlockAllowed()) {
            if (blockHelper == null) {
                blockHelper = new NotificationBarManager();
            }
            Logger.debug("isDataInMemoryNull():" + isDataMissing());
            // initTemporaryData replaces all three caches, including any that were already loaded.
            if (isDataMissing()) {
                Logger.debug("initTemporaryData");
                initTemporaryData();
            }
            // The purge runs on its own thread, so the update sent below can reach observers
            // before stale entries are gone.
            purgeOldNotifications();
            MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
        }
    }

    public void stopMonitoring() {
        Logger.debug("stop ----------------");
        // Nulling the caches makes the next startMonitoring or addNotification reload them from
        // storage.
        appList = null;
        blockedPackages = null;
        notificationInfos = null;
        NotificationBlockPrefs.setNewBlockComing(false);
        NotificationBlockPrefs.setToolbarEnabled(false); // stop blocking
        // Also drops database writes still queued on the handler and any pending access-polling
        // messages.
        handler.removeCallbacksAndMessages(null);
        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
    }


    /**
     * Values for msg.what on handler; MSG_NOTIFI_AUTH_STOP ends the polling that scheduleAuthCheck
     * starts.
     */
    private static final int MSG_ADD_APP = 1;
    private static final int MSG_REMOVE_APP = 2;
    private static final int MSG_NOTIFI_AUTH_CHECK = 3;
    private static final int MSG_NOTIFI_AUTH_STOP = 4;


    public boolean isPackageBlocked(String packageName) {
        // Reads the saved unblock list from NotificationBlockPrefs on each call, independently of
        // blockedPackages.
        return NotificationBlockPrefs.getUnblockAppList().contains(packageName);
    }

    public void queueAddApp(String pkg) {
        // Ignored unless blocking is allowed. The add runs later on the handler thread, so appList
        // must be loaded by then.
        if (isBlockAllowed()) {
            Message msg = Message.obtain(handler, MSG_ADD_APP, pkg);
            handler.sendMessage(msg);
        }
    }

    public void queueRemoveApp(String pkg) {
        // The handler skips the in-memory block list when it is null, but it walks appList without
        // such a check.
        if (isBlockAllowed()) {
            Message msg = Message.obtain(handler, MSG_REMOVE_APP, pkg);
            handler.sendMessage(msg);
        }
    }

    /**
     * blockedPackages must already be loaded. The saved prefs and the in-memory list are updated
     * together.
     */
    public void setPackageBlocked(String packageName, boolean blocked) {
        if (blocked) {
            NotificationBlockPrefs.blockApp(packageName);
            blockedPackages.add(packageName);
        } else {
            NotificationBlockPrefs.unblockApp(packageName);
            blockedPackages.remove(packageName);
        }
        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
    }


    public boolean isBlockedPackage(String packageName) {
        // Loading the block list on demand can also load appList through getBlockedApps. The
        // result is false whenever blocking is not allowed, even for a listed package.
        if (blockedPackages == null) {
            initBlockedPackages();
        }
        return isBlockAllowed() && blockedPackages.contains(packageName);
    }


    public void removeNotification(final BlockedNotificationManager.NotificationInfo info) {
        // Only the database delete is queued; the in-memory removal and the update happen at once,
        // so views refresh before the row is deleted. notificationInfos must be loaded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationDatabase.getInstance().delete(info);
            }
        });
        notificationInfos.remove(info);
        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
    }

    public void removeNotifications(final List<NotificationInfo> infos) {
        // infos is read again later on the handler thread, so callers should not change it after
        // this call.
        notificationInfos.removeAll(infos);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (NotificationInfo item : infos) {
                    NotificationDatabase.getInstance().delete(item);
                }
            }
        });
        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
    }

    public void addNotification(final NotificationInfo info) {
        // Raises the new-block flag before loading the caches. The entry goes to the head, which
        // keeps the order newest first for a just-posted entry. Its package is not checked here;
        // getNotificationList filters it later. No update is broadcast.
        NotificationBlockPrefs.setNewBlockComing(true);
        if (isDataMissing()) {
            initTemporaryData();
        }
        notificationInfos.add(0, info);
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationDatabase.getInstance().insert(info);
            }
        });
    }

    /**
     * 清除通知数据
     */
    public void clearNotifications() {
        // The in-memory clear and the database clear both run on the handler thread after any
        // writes already queued there. An insert queued earlier is therefore cleared too.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notificationInfos.clear();
                NotificationDatabase.getInstance().clear();
                MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
            }
        });
    }

    /**
     * @param count app的个数
     * @return 当原list的数据app数不足count时，不见得能从原list中取出count个合法的app数据使返回data.size() == count
     */
    public List<NotificationInfo> getRecentNotifications(int count) {
        // Walks the filtered, newest-first list and keeps the first entry seen for each package
        // until count packages are found. Example: packages A, B, A, C give [A, B] with count 2,
        // and [A, B, C] with count 5. The sort then puts the result in newest-first order,
        // whatever order the cache had.
        List<NotificationInfo> list = getNotificationList();
        List<NotificationInfo> data = new ArrayList<>();
        int i = 0;
        for (NotificationInfo item : list) {
            if (i < count) {
                if (!containsPackage(data, item)) {
                    data.add(item);
                    ++i;
                }
            } else {
                break;
            }
        }
        Collections.sort(data, new Comparator<NotificationInfo>() {
            @Override
            public int compare(NotificationInfo lhs, NotificationInfo rhs) {
                return rhs.postTime > lhs.postTime ? 1 : (rhs.postTime < lhs.postTime ? -1 : 0);
            }
        });
        return data;
    }

    public void scheduleAuthCheck() {
        // Polls for listener access: the first check comes after 2000 ms, then one every 1000 ms
        // while access is missing. The stop message at 120000 ms removes any pending check. A call
        // while a check is pending adds nothing.
        if (!handler.hasMessages(MSG_NOTIFI_AUTH_CHECK)) {
            handler.sendEmptyMessageDelayed(MSG_NOTIFI_AUTH_CHECK, 2000);
            handler.sendEmptyMessageDelayed(MSG_NOTIFI_AUTH_STOP, 2 * 60000);
        }
    }

    /**
     * Buckets: 0 gives "0", 1–4 gives "<5", 5–9 gives "<10", then steps of ten, so 37 gives "<40".
     * 100 and above gives ">100", and a negative count gives "<5".
     */
    public String toCountLabel(int count) {
        String countText;
        if (count == 0) {
            countText = "0";
        } else if (count < 5) {
            countText = "<5";
        } else if (count < 10) {
            countText = "<10";
        } else if (count < 20) {
            countText = "<20";
        } else if (count < 30) {
            countText = "<30";
        } else if (count < 40) {
            countText = "<40";
        } else if (count < 50) {
            countText = "<50";
        } else if (count < 60) {
            countText = "<60";
        } else if (count < 70) {
            countText = "<70";
        } else if (count < 80) {
            countText = "<80";
        } else if (count < 90) {
            countText = "<90";
        } else if (count < 100) {
            countText = "<100";
        } else {
            countText = ">100";
        }
        return countText;
    }

    private void initTemporaryData() {
        // appList is loaded first so the default block list built in initBlockedPackages reuses
        // it. blockedPackages comes next because filterRecent checks each entry against it through
        // isBlockedPackage.
        appList = loadAppList();
        initBlockedPackages();
        notificationInfos = new CopyOnWriteArrayList<>(filterRecent(loadSortedNotifications()));
    }

    private void initHandler() {
        final HandlerThread thread = new HandlerThread("MBBlockedNotificationMgr thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ADD_APP: {
                        // Adds an item built from the package name alone; appList must be loaded.
                        appList.add(new BoostItemData((String) msg.obj));
                        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
                        break;
                    }
                    case MSG_REMOVE_APP: {
                        // The saved prefs and appList are updated even when the in-memory block
                        // list is not loaded.
                        if (blockedPackages != null) {
                            blockedPackages.remove((String) msg.obj);
                        }
                        NotificationBlockPrefs.unblockApp((String) msg.obj);
                        removeAppFromList((String) msg.obj);
                        MBApplication.sessionTracker.sendNotification("NOTIFICATION_BLOCKED_BAR_UPDATE", 0);
                        break;
                    }
                    case MSG_NOTIFI_AUTH_CHECK: {
                        // Once access is granted, logs two analytics events, opens the
                        // notification settings page and starts monitoring with the user
                        // preference forced on. Otherwise it checks again in 1000 ms, until access
                        // is granted or the stop message arrives.
                        if (NotificationUtils.isNotificationListenerEnabled()) {
                            Analytics.logEvent("Noti_Auth_Success");
                            com.ralrilin.booster.utils.Analytics.logEvent("Notify_Guide", "Auth_Success");
                            NotificationUtils.openNotificationSettingPage();
                            startMonitoring(true);
                        } else {
                            handler.sendEmptyMessageDelayed(MSG_NOTIFI_AUTH_CHECK, 1000);
                        }
                        break;
                    }
                    case MSG_NOTIFI_AUTH_STOP: {
                        // The check runs on this same thread, so removing the pending check ends
                        // the loop.
                        handler.removeMessages(MSG_NOTIFI_AUTH_CHECK);
                        break;
                    }
                }
            }
        };
    }

    private void purgeOldNotifications() {
        // The local keeps the list that was current at the start, even if stopMonitoring nulls the
        // field while the thread runs.
        final List<String> blocked = blockedPackages;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Database rows and cached entries posted before the seven-day cutoff go first.
                // Then every remaining row whose app is uninstalled or not in the block list is
                // removed from both.
                long time = DateTimeUtils.getMillisDaysAgo(7);
                NotificationDatabase.getInstance().deleteOlderThan(time);
                removeOlderThan(time);
                for (NotificationInfo item : NotificationDatabase.getInstance().getAll()) {
                    String packageName = item.getPackageName();
                    if (!AppUtils.isAppInstalled(packageName) || !blocked.contains(packageName)) {
                        NotificationDatabase.getInstance().delete(item);//清除被mute的pkg的数据
                        removeFromMemory(item);
                    }
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void initBlockedPackages() {
        // A saved list always wins. Otherwise the default is saved, so later loads keep it. The
        // fallback loads appList when it is missing.
        if (NotificationBlockPrefs.hasBlockList()) {
            blockedPackages = new CopyOnWriteArrayList<>(NotificationBlockPrefs.getBlockList());
        } else {
            // Default: every selectable non-system app that is not in the saved unblock list.
            // Example: apps A, B, C with B unblocked give [A, C].
            List<String> muteApps = NotificationBlockPrefs.getUnblockAppList();
            List<String> blockApps = new CopyOnWriteArrayList<>();
            for (BoostItemData appItem : getBlockedApps()) {
                if (!muteApps.contains(appItem.getPackageName())) {
                    blockApps.add(appItem.getPackageName());
                }
            }

            NotificationBlockPrefs.saveBlockList(blockApps);
            blockedPackages = blockApps;
        }
    }

    private void removeOlderThan(long time) {
        // The field is read once, so the pass works on one list even if stopMonitoring nulls the
        // field meanwhile. Matches are collected first and removed in one call, because a
        // CopyOnWriteArrayList iterator does not support remove.
        List<NotificationInfo> infos = notificationInfos;
        if (infos == null) {
            return;
        }
        List<NotificationInfo> trash = new ArrayList<>();
        for (NotificationInfo item : infos) {
            if (item.getPostTime() < time) {
                trash.add(item);
            }
        }
        infos.removeAll(trash);
    }

    private void removeFromMemory(NotificationInfo item) {
        // Reads the field once so a concurrent stopMonitoring cannot null it between the check and
        // the remove.
        List<NotificationInfo> infos = notificationInfos;
        if (infos != null) {
            infos.remove(item);
        }
    }

    /**
     * Compares package names only, ignoring id and post time.
     */
    private boolean containsPackage(List<NotificationInfo> data, NotificationInfo info) {
        for (NotificationInfo item : data) {
            if (item.getPackageName().equals(info.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private List<NotificationInfo> filterRecent(List<NotificationInfo> in) {
        List<NotificationInfo> ret = new ArrayList<>();
        // An entry is kept when cutoff <= postTime <= now and its package is blocked. Example: an
        // entry dated one minute in the future is dropped. A new ArrayList is returned, so callers
        // cannot change the cache through it.
        long time = System.currentTimeMillis();
        long recentPeriod = DateTimeUtils.getMillisDaysAgo(7);
        for (NotificationInfo info : in) {
            long infoTime = info.getPostTime();
            if (infoTime >= recentPeriod && infoTime <= time && isBlockedPackage(info.getPackageName())) {
                ret.add(info);
            }
        }
        return ret;
    }

    private void removeAppFromList(String pkg) {
        // Removing through the iterator drops every item with the package, not just the first;
        // appList must be non-null.
        Iterator<BoostItemData> it = appList.iterator();
        while (it.hasNext()) {
            if ((it.next()).getPackageName().equals(pkg)) {
                it.remove();
            }
        }
    }
}
