/*
 * Keeps per-dimension-key ad counters in the ad_metrics SQLite table through a lazily created
 * shared instance. queryAll reads every row into a map from dimension key to ContentValues.
 * insertOrUpdate writes one row by key, trying an UPDATE first and inserting only when no row
 * matched. clear deletes all rows. The public data methods are synchronized on the instance, so
 * calls through one store run one at a time. MetricsColumns holds the column names, the create
 * statement and four ALTER statements that add columns to a table created without them.
 */
package com.velvatra.core.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvatra.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告指标存储（ad_metrics 表 CRUD）
 *
 * <p>存储按维度键聚合的广告指标，包括累计/当前两套计数器与会话数据。</p>
 */
public class AdMetricsStore extends RecordStore<Object> {

    public static final String TAG = "b";

    /**
     * volatile is what makes the double-checked locking in getInstance work, so another thread
     * never sees a reference to a half-constructed store.
     */
    public static volatile AdMetricsStore instance;

    /**
     * The provider argument is used only by the call that creates the instance; every later call
     * returns that same store whatever provider it passes.
     */
    public static AdMetricsStore getInstance(DatabaseProvider databaseProvider) {
        if (instance == null) {
            synchronized (AdMetricsStore.class) {
                if (instance == null) {
                    instance = new AdMetricsStore(databaseProvider);
                }
            }
        }
        return instance;
    }

    public AdMetricsStore(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * 清空 ad_metrics 表
     */
    public synchronized void clear() {
        try {
            // With no writable database this returns silently, and any failure in the delete is
            // swallowed, so the caller cannot tell whether rows were removed.
            if (writableDatabase() == null) {
                return;
            }
            writableDatabase().delete(MetricsColumns.TABLE_NAME, null, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 从 ad_metrics 表加载全部维度记录到内存
     */
    public synchronized Map<String, ContentValues> queryAll() {
        // On a null cursor the map comes back empty. A failed query or row throws, so the caller
        // never takes a partial map for the stored data.
        Map<String, ContentValues> result = new HashMap<>();
        Cursor cursor = null;
        try {
            // No selection or ordering is given, so every row is loaded; the returned HashMap does
            // not keep row order.
            cursor = readableDatabase().query(MetricsColumns.TABLE_NAME,
                    null, null, null, null, null, null);
            Logger.debug(TAG, "queryAll: cursor=" + (cursor != null ? "ok" : "null"));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String dimensionKey = cursor.getString(cursor.getColumnIndex("dimension_key"));
                    ContentValues cv = new ContentValues();
                    // The twelve counters are all read as doubles, matching their REAL columns in
                    // CREATE_TABLE_SQL, even the count-like ones.
                    cv.put("imp_cnt_total", cursor.getDouble(cursor.getColumnIndex("imp_cnt_total")));
                    cv.put("rev_total", cursor.getDouble(cursor.getColumnIndex("rev_total")));
                    cv.put("ecpm_total", cursor.getDouble(cursor.getColumnIndex("ecpm_total")));
                    cv.put("session_cnt_total", cursor.getDouble(cursor.getColumnIndex("session_cnt_total")));
                    cv.put("order_cnt_total", cursor.getDouble(cursor.getColumnIndex("order_cnt_total")));
                    cv.put("order_amt_total", cursor.getDouble(cursor.getColumnIndex("order_amt_total")));
                    cv.put("imp_cnt_cur", cursor.getDouble(cursor.getColumnIndex("imp_cnt_cur")));
                    cv.put("rev_cur", cursor.getDouble(cursor.getColumnIndex("rev_cur")));
                    cv.put("ecpm_cur", cursor.getDouble(cursor.getColumnIndex("ecpm_cur")));
                    cv.put("session_cnt_cur", cursor.getDouble(cursor.getColumnIndex("session_cnt_cur")));
                    cv.put("order_cnt_cur", cursor.getDouble(cursor.getColumnIndex("order_cnt_cur")));
                    cv.put("order_amt_cur", cursor.getDouble(cursor.getColumnIndex("order_amt_cur")));
                    // Optional columns: only read when present in the table
                    int firstImpEcpmIdx = cursor.getColumnIndex("first_imp_ecpm");
                    // When a column is absent, getColumnIndex returns -1 and the key is left out
                    // of cv rather than set to 0, so readers of the map must handle a missing key.
                    if (firstImpEcpmIdx >= 0) cv.put("first_imp_ecpm", cursor.getDouble(firstImpEcpmIdx));
                    int firstImpReportedIdx = cursor.getColumnIndex("is_first_imp_reported");
                    // Read as an int flag, 0 or 1 per the column's documentation.
                    if (firstImpReportedIdx >= 0) cv.put("is_first_imp_reported", cursor.getInt(firstImpReportedIdx));
                    int lastSessionImpCntIdx = cursor.getColumnIndex("last_session_imp_cnt");
                    if (lastSessionImpCntIdx >= 0) cv.put("last_session_imp_cnt", cursor.getDouble(lastSessionImpCntIdx));
                    int lastSessionRevIdx = cursor.getColumnIndex("last_session_rev");
                    if (lastSessionRevIdx >= 0) cv.put("last_session_rev", cursor.getDouble(lastSessionRevIdx));
                    // Epoch milliseconds written by insertOrUpdate on each write.
                    cv.put("updated_at", cursor.getLong(cursor.getColumnIndex("updated_at")));
                    // dimension_key is the primary key, so each key appears once and no entry is
                    // overwritten here.
                    result.put(dimensionKey, cv);
                }
            }
        } catch (Throwable t) {
            throw new IllegalStateException("queryAll failed", t);
        } finally {
            // Runs on both success and failure, so the cursor is closed even when the
            // IllegalStateException is thrown.
            if (cursor != null) cursor.close();
        }
        Logger.debug(TAG, "queryAll: loaded " + result.size() + " dimension(s)");
        return result;
    }

    /**
     * 插入或更新 ad_metrics 行（通过维度键）
     *
     * <p>先尝试 UPDATE，若 0 行受影响则 INSERT</p>
     */
    public synchronized long insertOrUpdate(String dimensionKey, ContentValues values) {
        // -1 means no writable database, a null key, or a failed write.
        long result = -1;
        if (writableDatabase() == null || dimensionKey == null) {
            return result;
        }
        try {
            // These puts change the caller's ContentValues, which afterwards holds dimension_key
            // and updated_at; the key must be in values so an INSERT creates a row with it.
            values.put("dimension_key", dimensionKey);
            values.put("updated_at", System.currentTimeMillis());
            // Example: for key k1 with an existing row, update returns 1 and the method returns 1;
            // with no row it returns 0, the insert runs and its row id, say 5, is returned. The
            // result is thus a row count in one case and a row id in the other.
            int affected = writableDatabase().update(MetricsColumns.TABLE_NAME, values, "dimension_key=?",
                    new String[]{dimensionKey});
            // The UPDATE and INSERT are two separate statements; synchronized keeps calls on this
            // store from interleaving between them.
            if (affected == 0) {
                result = writableDatabase().insert(MetricsColumns.TABLE_NAME, null, values);
                Logger.debug(TAG, "insertOrUpdate: INSERT key=" + dimensionKey + ", id=" + result);
            } else {
                result = affected;
                Logger.debug(TAG, "insertOrUpdate: UPDATE key=" + dimensionKey + ", rows=" + affected);
            }
        } catch (Throwable t) {
            // Any exception gives the same -1 as the early returns, so callers cannot tell the
            // causes apart.
            result = -1;
        }
        return result;
    }

    // ======== 列常量 ========

    public static class MetricsColumns {
        /**
         * queryAll and CREATE_TABLE_SQL spell these names as literals, so renaming a column means
         * changing those strings too.
         */
        public static final String TABLE_NAME = "ad_metrics";
        public static final String DIMENSION_KEY = "dimension_key";

        // Cumulative counters
        public static final String IMP_CNT_TOTAL = "imp_cnt_total";
        public static final String REV_TOTAL = "rev_total";
        public static final String ECPM_TOTAL = "ecpm_total";
        public static final String SESSION_CNT_TOTAL = "session_cnt_total";
        public static final String ORDER_CNT_TOTAL = "order_cnt_total";
        public static final String ORDER_AMT_TOTAL = "order_amt_total";

        // Current counters
        public static final String IMP_CNT_CUR = "imp_cnt_cur";
        public static final String REV_CUR = "rev_cur";
        public static final String ECPM_CUR = "ecpm_cur";
        public static final String SESSION_CNT_CUR = "session_cnt_cur";
        public static final String ORDER_CNT_CUR = "order_cnt_cur";
        public static final String ORDER_AMT_CUR = "order_amt_cur";

        /** First impression eCPM */
        public static final String FIRST_IMP_ECPM = "first_imp_ecpm";
        /** 0 = first impression not yet reported; 1 = already reported */
        public static final String IS_FIRST_IMP_REPORTED = "is_first_imp_reported";
        /** Last session impression count */
        public static final String LAST_SESSION_IMP_CNT = "last_session_imp_cnt";
        /** Last session revenue */
        public static final String LAST_SESSION_REV = "last_session_rev";

        /**
         * insertOrUpdate overwrites this on every write.
         */
        public static final String UPDATED_AT = "updated_at"; // System.currentTimeMillis
        /**
         * DEFAULT 0 on every column gives a row inserted with only some values zeros for the rest.
         * IF NOT EXISTS lets the statement run again without error.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS ad_metrics(" +
                "dimension_key TEXT PRIMARY KEY, " +
                "imp_cnt_total REAL DEFAULT 0, " +
                "rev_total REAL DEFAULT 0, " +
                "ecpm_total REAL DEFAULT 0, " +
                "session_cnt_total REAL DEFAULT 0, " +
                "order_cnt_total REAL DEFAULT 0, " +
                "order_amt_total REAL DEFAULT 0, " +
                "imp_cnt_cur REAL DEFAULT 0, " +
                "rev_cur REAL DEFAULT 0, " +
                "ecpm_cur REAL DEFAULT 0, " +
                "session_cnt_cur REAL DEFAULT 0, " +
                "order_cnt_cur REAL DEFAULT 0, " +
                "order_amt_cur REAL DEFAULT 0, " +
                "first_imp_ecpm REAL DEFAULT 0, " +
                "is_first_imp_reported INTEGER DEFAULT 0, " +
                "last_session_imp_cnt REAL DEFAULT 0, " +
                "last_session_rev REAL DEFAULT 0, " +
                "updated_at INTEGER DEFAULT 0)";

        // ALTER TABLE 增量迁移
        public static final String ADD_FIRST_IMP_ECPM_SQL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIRST_IMP_ECPM + " REAL DEFAULT 0";
        /**
         * SQLite rejects ADD COLUMN when the column already exists, so each of these statements
         * works only on a table that lacks that column.
         */
        public static final String ADD_IS_FIRST_IMP_REPORTED_SQL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_FIRST_IMP_REPORTED + " INTEGER DEFAULT 0";
        public static final String ADD_LAST_SESSION_IMP_CNT_SQL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_SESSION_IMP_CNT + " REAL DEFAULT 0";
        public static final String ADD_LAST_SESSION_REV_SQL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LAST_SESSION_REV + " REAL DEFAULT 0";
    }
}
