/*
 * Owns the news SQLite database, named from the libNews DBName config entry with "news.db" as
 * fallback, at version 1, and creates its three tables in onCreate. Callers pick a table by
 * number: 0 for news_cache, 1 for category and 2 for history. The query, insert, delete and update
 * wrappers switch on that number and pass the remaining arguments straight to SQLiteDatabase.
 */
package com.tormerio.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;

class NewsDatabaseHelper extends SQLiteOpenHelper {

    NewsDatabaseHelper(Context context) {
        super(context, HSConfig.getString("news.db", new String[]{"libNews", "DBName"}), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createNewsCacheTable(db);
        createCategoryTable(db);
        createHistoryTable(db);
    }

    private void createNewsCacheTable(SQLiteDatabase db) {
        // news_id is UNIQUE, so inserting an article that is already cached fails in insert's
        // table 0 case and is logged, leaving the old row in place.
        String sql = "CREATE TABLE news_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, news_id TEXT NONNULL UNIQUE, " +
                "title TEXT, " +
                "images TEXT, " +
                "locale TEXT, " +
                "category TEXT, " +
                "local_category TEXT, " +
                "origin TEXT, " +
                "country TEXT, " +
                "source TEXT, " +
                "source_url TEXT, " +
                "updated_time_desc TEXT, " +
                "relative_ids TEXT" +
                ");";
        db.execSQL(sql);
        // Indexes category, the column the cache's delete and random-pick queries filter on.
        db.execSQL("CREATE INDEX index_category ON news_cache (category);");
    }

    private void createCategoryTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "display_name TEXT, " +
                "next_id TEXT" +
                ");";
        db.execSQL(sql);
    }

    private void createHistoryTable(SQLiteDatabase db) {
        // news_id is UNIQUE and insert uses CONFLICT_REPLACE for this table, so recording an
        // article again replaces its row.
        String sql = "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "news_id TEXT NONNULL UNIQUE, " +
                "read_time LONG" +
                ");";
        db.execSQL(sql);
    }

    /**
     * The constructor passes version 1, so no upgrade path runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing.
    }

    /**
     * Returns null for a table id other than 0, 1 or 2, which is why callers check the cursor for
     * null.
     */
    public Cursor query(int tableId, String[] columns, String s, String[] sArgs, String order) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        switch (tableId) {
            case 0:
                cursor = db.query("news_cache", columns, s, sArgs, null, null, order);
                break;
            case 1:
                cursor = db.query("category", columns, s, sArgs, null, null, order);
                break;
            case 2:
                cursor = db.query("history", columns, s, sArgs, null, null, order);
        }
        return cursor;
    }

    /**
     * Failures are logged, not thrown; an unknown table id is logged too, because rowId stays -1.
     */
    public void insert(int tableId, ContentValues values) {
        long rowId = -1;
        SQLiteDatabase db = getWritableDatabase();
        switch (tableId) {
            case 0:
                rowId = db.insert("news_cache", null, values);
                break;
            case 1:
                rowId = db.insert("category", null, values);
                break;
            case 2:
                rowId = db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (rowId == -1) {
            Logger.error("NewsDBHelper", "Error inserting into database, tid:" + tableId + ", values: " + values);
        }
    }

    /**
     * A null selection deletes every row of the table, as the locale-change wipe relies on; an
     * unknown table id returns 0.
     */
    public int delete(int tableId, String s, String[] sArgs) {
        int rows = 0;
        SQLiteDatabase db = getWritableDatabase();
        switch (tableId) {
            case 0:
                rows = db.delete("news_cache", s, sArgs);
                break;
            case 1:
                rows = db.delete("category", s, sArgs);
                break;
            case 2:
                rows = db.delete("history", s, sArgs);
        }
        return rows;
    }

    /**
     * Returns the number of rows changed, which is 0 when the selection matches nothing or the
     * table id is unknown.
     */
    public int update(int tableId, ContentValues values, String s, String[] sArgs) {
        int rows = 0;
        SQLiteDatabase db = getWritableDatabase();
        switch (tableId) {
            case 0:
                rows = db.update("news_cache", values, s, sArgs);
                break;
            case 1:
                rows = db.update("category", values, s, sArgs);
                break;
            case 2:
                rows = db.update("history", values, s, sArgs);
        }
        return rows;
    }
}
