/*
 * Stores the app name, usage count and last-opened time of each app in one SQLite table, keyed by
 * package name, with a single shared helper. saveAppInfo writes or overwrites a row.
 * loadUsageCounts copies the stored counts into the AppInfo objects held by AppListManager's
 * groups and then always calls back. queryAppInfo reads one row back as a new AppInfo. The schema
 * is at version 1, and onUpgrade does nothing.
 */
package com.ralrilin.booster.settings.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;

import java.util.List;

public class AppInfoDatabase extends SQLiteOpenHelper {

    private static AppInfoDatabase instance;
    private static final String DATABASE_NAME = "AppInfo.db";
    private static final String TABLE_NAME = "AppInfo";
    private static final String COLUMN_PACKAGE_NAME = "pkgname";
    private static final String COLUMN_APP_NAME = "appname";
    private static final String COLUMN_USAGE_COUNT = "usagecount";
    private static final String COLUMN_LAST_OPENED_TIME = "lastopened";

    /**
     * Double-checked locking builds the helper at most once, after which calls skip the lock.
     */
    public static AppInfoDatabase getInstance() {
        if (instance == null) {
            synchronized (AppInfoDatabase.class) {
                if (instance == null) {
                    instance = new AppInfoDatabase(1);
                }
            }
        }
        return instance;
    }

    private AppInfoDatabase(int version) {
        super(MBApplication.getContext(), DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table creation runs in a transaction that is committed only if execSQL returns
        // without throwing.
        db.beginTransaction();
        try {
            StringBuilder createSql = new StringBuilder();
            createSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
            // The primary key on the package name is what lets replace in saveAppInfo overwrite an
            // existing row instead of adding a second one.
            createSql.append(COLUMN_PACKAGE_NAME).append(" TEXT PRIMARY KEY, ");
            createSql.append(COLUMN_APP_NAME).append(" TEXT, ");
            createSql.append(COLUMN_USAGE_COUNT).append(" INT, ");
            createSql.append(COLUMN_LAST_OPENED_TIME).append(" LONG)");
            db.execSQL(createSql.toString());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveAppInfo(String packageName, String appName, int usageCount, long timeLastOpened) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_PACKAGE_NAME, packageName);
        cv.put(COLUMN_APP_NAME, appName);
        cv.put(COLUMN_USAGE_COUNT, usageCount);
        cv.put(COLUMN_LAST_OPENED_TIME, timeLastOpened);
        SQLiteDatabase db = getWritableDatabase();
        // Replace deletes any row with the same package name and inserts the new values, so every
        // save rewrites all four columns.
        db.replace(TABLE_NAME, null, cv);
    }

    /**
     * For each stored row, finds the app with the same package name in group 0 and sets its count
     * on that object and on the equal object in each of groups 1 to 4, found by indexOf. The
     * callback runs in the finally block, so it fires even when reading fails.
     */
    public void loadUsageCounts(final Callback callback) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
            List<List<AppInfo>> allGroups = AppListManager.getInstance().getGroups();
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));
                // Rows without a package name are skipped.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                // Group 0 serves as the reference list, and its positions are used only to index
                // group 0 itself.
                for (int i = 0; i < allGroups.get(0).size(); i++) {
                    if (allGroups.get(0).get(i) == null) {
                        continue;
                    }
                    AppInfo appInfo = allGroups.get(0).get(i);
                    if (!TextUtils.equals(appInfo.getPackageName(), name)) {
                        continue;
                    }
                    int usageCount = cursor.getInt(cursor.getColumnIndex(COLUMN_USAGE_COUNT));
                    // Exactly five groups are updated, so the group list must hold at least five
                    // entries.
                    for (int j = 0; j < 5; j++) {
                        if (j == 0) {
                            allGroups.get(j).get(i).setUsageCount(usageCount);
                        } else {
                            int k = allGroups.get(j).indexOf(appInfo);
                            allGroups.get(j).get(k).setUsageCount(usageCount);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop, and counts set before it stay in place.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            callback.onFinished();
        }
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * Returns null when no row matches or the query throws. Otherwise it returns a new AppInfo,
     * not one held in AppListManager's groups.
     */
    public AppInfo queryAppInfo(String packageName) {
        Cursor cursor = null;
        try {
            String[] args = new String[]{packageName};
            // The package name is bound through the placeholder rather than placed in the SQL
            // text.
            cursor = getReadableDatabase().rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_PACKAGE_NAME + "=?", args);
            if (cursor != null && cursor.getCount() > 0) {
                // The primary key allows at most one matching row, so the first row is the only
                // one.
                cursor.moveToFirst();
                AppInfo appInfo = new AppInfo();
                appInfo.setUsageCount(cursor.getInt(cursor.getColumnIndex(COLUMN_USAGE_COUNT)));
                appInfo.setAppName(cursor.getString(cursor.getColumnIndex(COLUMN_APP_NAME)));
                appInfo.setTimeLastOpened(cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_OPENED_TIME)));
                // The package name comes from the argument, since it is the key that was matched.
                appInfo.setPackageName(packageName);
                return appInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
