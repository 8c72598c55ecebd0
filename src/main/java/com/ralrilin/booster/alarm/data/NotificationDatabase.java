package com.ralrilin.booster.alarm.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.alarm.BlockedNotificationManager.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked notifications, one row each. Rows keep the package, title, text, post time, the
 * posting app's id, tag and key; the Notification and its content intent are not kept, so a row
 * read back has neither.
 */
public class NotificationDatabase extends SQLiteOpenHelper {

    private static NotificationDatabase sInstance;

    private static final String DATABASE_NAME = "BlockedNotification.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NOTIFICATION = "Notification";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_PACKAGE_NAME = "p";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_TEXT = "text";
    private static final String COLUMN_POST_TIME = "t";
    private static final String COLUMN_NOTIFICATION_ID = "nid";
    private static final String COLUMN_TAG = "tag";
    private static final String COLUMN_KEY = "key";

    /** One entry: the posting app's id, its package and the post time. */
    private static final String WHERE_ENTRY = COLUMN_NOTIFICATION_ID + " = ? AND " + COLUMN_PACKAGE_NAME + " = ? AND " + COLUMN_POST_TIME + " = ?";

    public synchronized static NotificationDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationDatabase();
        }
        return sInstance;
    }

    private NotificationDatabase() {
        super(MBApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PACKAGE_NAME + " TEXT, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_TEXT + " TEXT, "
                + COLUMN_POST_TIME + " INTEGER, "
                + COLUMN_NOTIFICATION_ID + " INTEGER, "
                + COLUMN_TAG + " TEXT, "
                + COLUMN_KEY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    /**
     * Every row, in insertion order, in a list the caller may sort and change.
     */
    public synchronized List<NotificationInfo> getAll() {
        List<NotificationInfo> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATION, null, null, null, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                NotificationInfo info = new NotificationInfo(cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_POST_TIME)), null);
                info.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                info.setText(cursor.getString(cursor.getColumnIndex(COLUMN_TEXT)));
                info.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFICATION_ID)));
                info.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_TAG)));
                info.setSubtitle(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)));
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void insert(NotificationInfo info) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, info.getPackageName());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_TEXT, info.getText());
        values.put(COLUMN_POST_TIME, info.getPostTime());
        values.put(COLUMN_NOTIFICATION_ID, info.getId());
        values.put(COLUMN_TAG, info.getCategory());
        values.put(COLUMN_KEY, info.getSubtitle());
        getWritableDatabase().insert(TABLE_NOTIFICATION, null, values);
    }

    /**
     * Deletes the rows of the same entry as NotificationInfo.equals names.
     */
    public synchronized void delete(NotificationInfo info) {
        getWritableDatabase().delete(TABLE_NOTIFICATION, WHERE_ENTRY, new String[] {
                String.valueOf(info.getId()), String.valueOf(info.getPackageName()), String.valueOf(info.getPostTime()) });
    }

    public synchronized void clear() {
        getWritableDatabase().delete(TABLE_NOTIFICATION, null, null);
    }

    /**
     * Deletes the rows posted before postTime (ms).
     */
    public synchronized void deleteOlderThan(long postTime) {
        getWritableDatabase().delete(TABLE_NOTIFICATION, COLUMN_POST_TIME + " < ?", new String[] { String.valueOf(postTime) });
    }
}
