/*
 * Keeps one SQLite table of per-package usage samples and ranks lists of apps from it. insertUsage
 * appends one timestamped row per sample. getCategoryTime and getTrafficTotal read one column from
 * a package's newest row. calcCpuUsageRank and calcWeightedRank sum columns over all of a
 * package's rows, store the resulting shares on the passed BoostItemData objects, drop items left
 * at zero and sort the same list in place. deleteOldRecords removes rows older than a day, so once
 * it has run the sums cover only newer samples.
 */
package com.ralrilin.booster.settings.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tormerio.commons.utils.Logger;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsageRankDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from building two
     * helpers on the same database file.
     */
    private static UsageRankDatabase sInstance;

    private static final String DATABASE_NAME = "UsageRank.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_USAGE_RANK_TLB = "UsageRank";

    private static final String COLUMN_TEST_ID = "ID";
    private static final String COLUMN_APP_NAME = "p";
    private static final String COLUMN_CPU_TIME = "ct";
    private static final String COLUMN_CPU_PERCENT = "cp";
    private static final String COLUMN_MEM_USAGE = "m";
    private static final String COLUMN_MEM_PERCENT = "mp";

    private static final String COLUMN_CATEGORY_TIME = "cat";

    private static final String COLUMN_TRAFFIC_APP_DATA = "tad";
    private static final String COLUMN_TRAFFIC_DATA = "td";
    private static final String COLUMN_COLUMN_TIME = "t";

    /**
     * Appended to "<table>_<column>" to name an index, giving UsageRank_p_index for the package
     * column.
     */
    private static final String INDEX_SUFFIX = "_index";

    /**
     * Every caller shares this one helper, built on the application context from MBApplication
     * with schema version 1.
     */
    public synchronized static UsageRankDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new UsageRankDatabase(DATABASE_VERSION);
        }
        return sInstance;
    }

    private UsageRankDatabase(final int version) {
        super(MBApplication.getAppContext(), DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file is first created; the table and its index are built in
        // one transaction, so a failure leaves neither behind.
        db.beginTransaction();
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_USAGE_RANK_TLB).append(" (");
            // AUTOINCREMENT ids only grow, so queryLatestValue can treat the highest ID as the
            // most recently inserted row.
            sb.append(COLUMN_TEST_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(COLUMN_APP_NAME).append(" TEXT, ");
            sb.append(COLUMN_MEM_USAGE).append(" DOUBLE, ");
            sb.append(COLUMN_MEM_PERCENT).append(" DOUBLE, ");
            sb.append(COLUMN_CPU_PERCENT).append(" DOUBLE, ");
            sb.append(COLUMN_CPU_TIME).append(" LONG, ");
            sb.append(COLUMN_CATEGORY_TIME).append(" LONG, ");
            sb.append(COLUMN_TRAFFIC_APP_DATA).append(" LONG, ");
            sb.append(COLUMN_TRAFFIC_DATA).append(" LONG, ");
            sb.append(COLUMN_COLUMN_TIME).append(" LONG)");
            db.execSQL(sb.toString());

            // The index on the package column serves the WHERE p filters and GROUP BY in the
            // queries below.
            createIndex(db, TABLE_USAGE_RANK_TLB, COLUMN_APP_NAME);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }

    /**
     * Builds "CREATE INDEX IF NOT EXISTS UsageRank_p_index ON UsageRank(p);" for the call in
     * onCreate; IF NOT EXISTS makes a repeated call harmless.
     */
    private void createIndex(SQLiteDatabase db, String tableName, String attrName) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX IF NOT EXISTS ").append(tableName).append("_").append(attrName).append(INDEX_SUFFIX)
                .append(" ON ").append(tableName).append("(").append(attrName).append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Each call appends a new row and never updates an earlier one, so the SUM queries below grow
     * with every sample. srcMemTotal fills the memory column summed in calcWeightedRank, and
     * cpuTime fills the column summed by both ranking methods. The mem and cpu arguments are
     * stored but never read by this class. The insert result is ignored.
     */
    public void insertUsage(String packageName, float srcMemTotal, float mem, float cpu, long cpuTime, long categoryTime, long trafficAppData, long trafficData, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_APP_NAME, packageName);
        values.put(COLUMN_CATEGORY_TIME, categoryTime);
        values.put(COLUMN_CPU_TIME, cpuTime);
        values.put(COLUMN_CPU_PERCENT, cpu);
        values.put(COLUMN_MEM_USAGE, srcMemTotal);
        values.put(COLUMN_MEM_PERCENT, mem);
        values.put(COLUMN_TRAFFIC_APP_DATA, trafficAppData);
        values.put(COLUMN_TRAFFIC_DATA, trafficData);
        values.put(COLUMN_COLUMN_TIME, timestamp);
        getWritableDatabase().insert(TABLE_USAGE_RANK_TLB, null, values);
    }

    /**
     * 获取某个包最近一条记录的 categoryTime
     *
     * @param packageName 包名
     * @return 某个包最近一条记录的 categoryTime
     */
    public long getCategoryTime(String packageName) {
        // A package with no rows yields 0, so 0 also covers "never recorded".
        return queryLatestValue(packageName, COLUMN_CATEGORY_TIME);
    }

    /**
     * 提取某个包最近的某个属性
     *
     * @param packageName 包名
     * @param columnName  属性
     * @return 某个包最近的某个属性
     */
    private long queryLatestValue(String packageName, String columnName) {
        // Stays 0 when no row matches or when reading the cursor throws.
        long value = 0;
        StringBuilder str = new StringBuilder();
        str.append("SELECT ").append(columnName)
                .append(" FROM ").append(TABLE_USAGE_RANK_TLB)
                .append(" WHERE ").append(COLUMN_APP_NAME).append("==?")
                .append(" ORDER BY ")
                .append(COLUMN_TEST_ID).append(" DESC LIMIT 1");
        // String.valueOf turns a null package name into the text "null", so a null is never passed
        // as the bind argument.
        final Cursor test = getReadableDatabase().rawQuery(str.toString(), new String[]{String.valueOf(packageName)});
        if (test != null) {
            try {
                if (test.moveToFirst()) {
                    value = test.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                test.close();
            }
        }
        return value;
    }

    /**
     * 返回的List按CPU使用率排序,选中的应用额外加权
     *
     * @param runApps 运行中的APP
     * @return 按CPU使用率排序的APP
     */
    public List<BoostItemData> calcCpuUsageRank(List<BoostItemData> runApps) {
        // Sum of cpu time over every row of every listed package; it stays 0 when the query
        // returns no row.
        long CPU_TOTAL = 0;
        if (runApps.size() == 0)
            return runApps;
        else {
            // Each name is quoted and escaped by sqlEscapeString, giving for example 'a.b','c.d'
            // for the IN list, and the trailing comma is then cut. The list is non-empty here, so
            // the string never ends up empty.
            StringBuilder str = new StringBuilder();
            for (BoostItemData app : runApps) {
                str.append(DatabaseUtils.sqlEscapeString(String.valueOf(app.getPackageName()))).append(",");
            }
            if (!TextUtils.isEmpty(str.toString())) {
                str.delete(str.length() - 1, str.length());
            }

            // cpu:数据库CPU参与总和
            // 从数据库取出Running CPU总和
            Cursor test = getReadableDatabase().rawQuery("SELECT SUM(ct) AS CPU_TIME FROM UsageRank WHERE p in (" + str.toString() + ")", null);
            try {
                if (test.moveToFirst()) {
                    CPU_TOTAL = test.getLong(test.getColumnIndex("CPU_TIME"));
                }
            } finally {
                if (test != null)
                    test.close();
            }

            // cpu:每个运行的应用对应的CPU
            // 从数据库取出每个运行中的应用的CPU总和
            Cursor innerTest = getReadableDatabase().rawQuery("SELECT p as PACKAGE_NAME, SUM(ct) AS CPU_TIME FROM UsageRank WHERE PACKAGE_NAME in (" + str.toString() + ") group by PACKAGE_NAME", null);
            try {
                // SQLite lets the WHERE clause use the result alias PACKAGE_NAME for column p;
                // each row is one listed package that has samples, with its cpu time summed.
                while (innerTest.moveToNext()) {
                    String package_name = innerTest.getString(innerTest.getColumnIndex("PACKAGE_NAME"));
                    long cpu_time = innerTest.getLong(innerTest.getColumnIndex("CPU_TIME"));
                    float cpuPer = 0;
                    if (CPU_TOTAL > 0 && cpu_time > 0) {
                        // Example: A sums 300 and B sums 100 out of a 400 total, so A gets 75 and
                        // B gets 25. The shares of the listed packages with samples add up to 100.
                        cpuPer = (float) cpu_time * 100f / (float) CPU_TOTAL;
                    }
                    for (BoostItemData appItem : runApps) {
                        // Matching ignores case, and only the first matching item takes the share.
                        // An item with no rows is never reached here and keeps whatever rate it
                        // already had.
                        if (appItem.getPackageName().equalsIgnoreCase(package_name)) {
                            appItem.setRate(cpuPer);
                            Logger.debug(String.format("CPU-TEMP cpu InRunning:%12s \u00e5" + "  usage:%12s" + "  run_sum:%12s", cpuPer, cpu_time, CPU_TOTAL));
                            break;
                        }
                    }
                }
            } finally {
                if (innerTest != null)
                    innerTest.close();
            }

            // cpu:获取并排除CUP数据为0的应用
            // 排除CUP数据为0的应用
            List<BoostItemData> delAppList = new ArrayList<>();
            // Collects items whose rate is 0, because their cpu time or the total summed to 0, and
            // removes them after the loop, so the list is not changed while it is being walked.
            for (int i = 0; i < runApps.size(); i++) {
                BoostItemData app = runApps.get(i);
                if (app.getRate() == 0) {
                    delAppList.add(app);
                }
            }
            runApps.removeAll(delAppList);

            // cpu:按CPU使用率比较排序，选中的应用加 101
            SystemUtils.sortList(runApps, new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByCpuPercent((BoostItemData) lhs, (BoostItemData) rhs);
                }

                // Example: unchecked A at rate 75 scores 7500, and checked B at rate 25 scores (25
                // + 101) × 100 = 12600, so B compares greater than A.
                public int compareByCpuPercent(BoostItemData first, BoostItemData last) {
                    float c, d;
                    if (first.isChecked()) {
                        // Same scaling as in calcWeightedRank, and +101 lifts checked apps above
                        // every unchecked one.
                        c = (first.getRate() + 101) * 100f;
                    } else {
                        c = first.getRate() * 100f;
                    }
                    if (last.isChecked()) {
                        d = (last.getRate() + 101) * 100f;
                    } else {
                        d = last.getRate() * 100f;
                    }
                    // Float.compare keeps even small differences in the rate and stays
                    // consistent across the list. Adding 101 puts
                    // every checked app past any unchecked one, since a rate is at most 100.
                    return Float.compare(c, d);
                }
            });
        }
        return runApps;
    }

    /**
     * 算法计算后,返回的List按待杀除值降序排列
     *
     * @param pkList 需要杀除的应用
     * @return 按降序排列的APP
     */
    public List<BoostItemData> calcWeightedRank(List<BoostItemData> pkList) {
        // The plain totals sum over every stored row and the task totals only over the packages in
        // pkList. Both stay 0 when their query finds nothing or throws.
        float total_mem = 0;
        float task_total_mem = 0;
        long total_cpu_time = 0;
        long task_total_cpu_time = 0;
        long total_traff = 0;
        long task_total_traff = 0;
        if (pkList.size() == 0)
            return pkList;
        else {
            // 从数据库取出全部记录的Memory、CPU TIME、Traffic总和
            Cursor llt = getReadableDatabase().rawQuery("SELECT SUM(ct) AS CPU_TIME,SUM(m) AS MEMORY_USAGE,SUM(td) AS TRAFFIC_DATA FROM UsageRank", null);
            try {
                if (llt.moveToFirst()) {
                    total_mem = llt.getFloat(llt.getColumnIndex("MEMORY_USAGE"));
                    total_cpu_time = llt.getLong(llt.getColumnIndex("CPU_TIME"));
                    total_traff = llt.getLong(llt.getColumnIndex("TRAFFIC_DATA"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("err:" + e.getMessage());
            } finally {
                if (llt != null) {
                    llt.close();
                }
            }

            // Builds the same quoted, comma-joined IN list as calcCpuUsageRank.
            StringBuilder str = new StringBuilder();
            for (BoostItemData app : pkList) {
                str.append(DatabaseUtils.sqlEscapeString(String.valueOf(app.getPackageName()))).append(",");
            }
            if (!TextUtils.isEmpty(str.toString())) {
                str.delete(str.length() - 1, str.length());
            }

            // 获取列表中应用的Memory，CPU TIME，Traffic 总和
            Cursor test = getReadableDatabase().rawQuery("SELECT SUM(ct) AS CPU_TIME,SUM(m) AS MEMORY_USAGE,SUM(td) AS TRAFFIC_DATA FROM UsageRank WHERE p in (" + str.toString() + ")", null);
            try {
                if (test.moveToFirst()) {
                    task_total_mem = test.getFloat(test.getColumnIndex("MEMORY_USAGE"));
                    task_total_cpu_time = test.getLong(test.getColumnIndex("CPU_TIME"));
                    task_total_traff = test.getLong(test.getColumnIndex("TRAFFIC_DATA"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("err:" + e.getMessage());
            } finally {
                if (test != null) {
                    test.close();
                }
            }

            // 获取每个应用的 使用、Memory、cpuTimes、Traffic
            Cursor innerTest = getReadableDatabase().rawQuery("SELECT p as PACKAGE_NAME, SUM(ct) AS CPU_TIME,SUM(m) AS MEMORY_USAGE,SUM(td) AS TRAFFIC_DATA FROM UsageRank WHERE PACKAGE_NAME in (" + str.toString() + ") group by PACKAGE_NAME", null);
            try {
                // Each row is one listed package with its memory, cpu time and traffic summed over
                // all its samples.
                while (innerTest.moveToNext()) {
                    String package_name = innerTest.getString(innerTest.getColumnIndex("PACKAGE_NAME"));
                    float mem = innerTest.getFloat(innerTest.getColumnIndex("MEMORY_USAGE"));
                    long cpu_time = innerTest.getLong(innerTest.getColumnIndex("CPU_TIME"));
                    long traff = innerTest.getLong(innerTest.getColumnIndex("TRAFFIC_DATA"));

                    // 加权率 = P1 + P2 + P4
                    // P1 = (内存使用百分比 × 0.2)
                    // P2 = (CPU使用百分比 × 0.3)
                    // P4 = (网络使用百分比 × 0.5)

                    float memPerSum = 0; // 内存使用百分比
                    float cpuPerSum = 0; // CPU使用百分比
                    float trafPerSum = 0; // 网络使用百分比
                    float memPerAll = 0; // 进程内存使用占用整体的百分比
                    float cpuPerAll = 0; // 进程CPU耗时占用整体的百分比
                    float trafPerAll = 0; // 进程流量使用占用整体的百分比

                    // 内存/CPU(时间)/网络 使用百分比
                    if (task_total_mem > 0 && mem > 0) {
                        // The Sum shares are measured against the listed packages' totals.
                        // Example: memory 60 out of a list total of 100 gives 60.
                        memPerSum = 100f * mem / task_total_mem;
                    }
                    if (task_total_cpu_time > 0 && cpu_time > 0) {
                        cpuPerSum = 100f * cpu_time / task_total_cpu_time;
                    }
                    if (task_total_traff > 0 && traff > 0) {
                        trafPerSum = 100f * traff / task_total_traff;
                    }
                    // The All shares are measured against the whole table's totals instead.
                    // Example: the same memory 60 out of 400 gives 15.
                    if (total_mem > 0 && mem > 0) {
                        memPerAll = 100f * mem / total_mem;
                    }
                    if (task_total_cpu_time > 0 && cpu_time > 0) {
                        cpuPerAll = 100f * cpu_time / total_cpu_time;
                    }
                    if (task_total_traff > 0 && traff > 0) {
                        trafPerAll = 100f * traff / total_traff;
                    }
                    // 待杀除的加权率计算
                    float rate = memPerSum * 0.2f + cpuPerSum * 0.3f + trafPerSum * 0.5f;
                    // 相对全部记录的加权率
                    float percent = memPerAll * 0.2f + cpuPerAll * 0.3f + trafPerAll * 0.5f;

                    for (BoostItemData appItem : pkList) {
                        if (appItem.getPackageName().equalsIgnoreCase(package_name)) {
                            // progress holds the share among the listed packages and percent the
                            // share of all rows. Only progress feeds the sort below.
                            appItem.setProgress(rate);
                            appItem.setPercent(percent);
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (innerTest != null)
                    innerTest.close();
            }

            // Drops items whose progress or percent is 0. i is stepped back after each remove so
            // the item that shifts into slot i is still checked. Items with no rows keep their
            // earlier values and are dropped only if those are 0.
            for (int i = 0; i < pkList.size(); i++) {
                BoostItemData app = pkList.get(i);
                if (app.getProgress() == 0 || app.getPercent() == 0) {
                    pkList.remove(i);
                    i--;
                }
            }

            // 切换为旧版归并排序
            System.setProperty("java.util.Arrays.useLegacyMergeSort","true");

            // 按加权率降序排列，选中的应用加 101
            Collections.sort(pkList, new Comparator() {
                public int compare(Object lhs, Object rhs) {
                    return compareByPercent((BoostItemData) lhs, (BoostItemData) rhs);
                }

                // Example: checked A at progress 10 scores 11100 and unchecked B at 90 scores
                // 9000, so A sorts before B.
                public int compareByPercent(BoostItemData first, BoostItemData last) {
                    float c, d;
                    if (last.isChecked()) {
                        c = (last.getProgress() + 101) * 100f;
                    } else {
                        c = last.getProgress() * 100f;
                    }
                    if (first.isChecked()) {
                        d = (first.getProgress() + 101) * 100f;
                    } else {
                        d = first.getProgress() * 100f;
                    }
                    // Compares last against first, so the list ends up in descending weighted rate
                    // with checked apps first.
                    return Float.compare(c, d);
                }
            });
        }
        return pkList;
    }

    /**
     * Reads the traffic app data column of the package's newest row, or 0 when the package has
     * none.
     */
    public long getTrafficTotal(String packageName) {
        return queryLatestValue(packageName, COLUMN_TRAFFIC_APP_DATA);
    }

    public void deleteOldRecords() {
        // 删除一天前的记录
        final long cutoffTime = System.currentTimeMillis() - 86400000L;
        try {
            // Failures are printed and swallowed, so callers cannot tell whether any rows were
            // removed.
            getWritableDatabase().execSQL("DELETE FROM " + TABLE_USAGE_RANK_TLB + " WHERE " + COLUMN_COLUMN_TIME + "<" + cutoffTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
