/*
 * Defines velvatra.db for the DatabaseProvider base: its name, version 6, and the hooks for
 * create, upgrade and downgrade. A new file gets every table through createTables. An upgrade runs
 * each numbered step above the stored version up to 6. A downgrade drops everything through
 * dropTables and rebuilds with createTables. SQL failures in these hooks are caught and only
 * logged or printed, so a failed statement leaves the schema partly changed instead of stopping
 * the database from opening.
 */
package com.velvatra.core.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.velvatra.core.log.Logger;

/**
 * Schema owner for the velvatra.db file. createTables must always produce the same schema that
 * upgrading through every step of onUpgradeTables produces.
 */
public class VelvatraDatabaseProvider extends DatabaseProvider {

    /**
     * Volatile, so the double-checked lock in getInstance hands other threads a fully built
     * provider.
     */
    public static volatile VelvatraDatabaseProvider instance;

    public VelvatraDatabaseProvider(Context context) {
        super(context);
    }

    public static VelvatraDatabaseProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (VelvatraDatabaseProvider.class) {
                if (instance == null) {
                    // The application context is held, so the singleton does not keep the caller's
                    // Activity or Service alive.
                    instance = new VelvatraDatabaseProvider(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreateTables(SQLiteDatabase db) {
        // A new database file takes the same createTables path that a downgrade ends with.
        createTables(db);
    }

    @Override
    public void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in ascending order. For example, upgrading from 1 to 6 runs
        // steps 2, 3, 4, 5 and 6.
        if (oldVersion < newVersion) {
            try {
                // Only SQLException is caught here. Any other exception goes to the outer catch
                // and skips steps 3 to 6.
                if (oldVersion < 2) {
                    try {
                        // Step 2 runs only from version 1. Both request tables are created with
                        // create_time already in place, and IF NOT EXISTS leaves an existing table
                        // as it is.
                        db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
                        db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
                    } catch (SQLException e) {
                        // table already exists, ignore
                    }
                }
                if (oldVersion < 3) {
                    try {
                        // Step 3 runs from versions below 3. Example: from 2, ad_frequency is new
                        // and all three ALTER statements add their columns.
                        db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
                        // These statements share one try block. The first failing statement skips
                        // the ones after it, and the failure is only logged.
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL AdFrequencyDao.FrequencyTable error. " + t.getMessage());
                    }
                }
                // When upgrading from 1, step 2 has already created agent_request_info with
                // create_time. This ALTER then fails on the duplicate column and is only logged.
                if (oldVersion < 4) {
                    try {
                        // Step 4 runs from versions below 4. When it succeeds, rows that already
                        // exist get create_time 0 from the column default.
                        db.execSQL("ALTER TABLE agent_request_info ADD COLUMN create_time INTEGER DEFAULT 0");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL AgentEventDao.ALTER_ADD_CREATE_TIME_SQL error. " + t.getMessage());
                    }
                }
                if (oldVersion < 5) {
                    try {
                        // Step 5 creates ad_metrics with all of its columns, including the four
                        // that step 6 adds. IF NOT EXISTS leaves an existing table untouched.
                        db.execSQL("CREATE TABLE IF NOT EXISTS ad_metrics(dimension_key TEXT PRIMARY KEY, imp_cnt_total REAL DEFAULT 0, rev_total REAL DEFAULT 0, ecpm_total REAL DEFAULT 0, session_cnt_total REAL DEFAULT 0, order_cnt_total REAL DEFAULT 0, order_amt_total REAL DEFAULT 0, imp_cnt_cur REAL DEFAULT 0, rev_cur REAL DEFAULT 0, ecpm_cur REAL DEFAULT 0, session_cnt_cur REAL DEFAULT 0, order_cnt_cur REAL DEFAULT 0, order_amt_cur REAL DEFAULT 0, first_imp_ecpm REAL DEFAULT 0, is_first_imp_reported INTEGER DEFAULT 0, last_session_imp_cnt REAL DEFAULT 0, last_session_rev REAL DEFAULT 0, updated_at INTEGER DEFAULT 0)");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL AdMetricsDao.Table.TABLE_CREATE_SQL error. " + t.getMessage());
                    }
                }
                // When upgrading from below 5, step 5 has already created these columns. Each
                // ALTER has its own try block, so a duplicate-column failure does not skip the
                // rest.
                if (oldVersion < 6) {
                    try {
                        // Only step 6 runs when upgrading from 5. Each ALTER adds one column to
                        // the existing ad_metrics, and the rows already there get 0.
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN first_imp_ecpm REAL DEFAULT 0");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL ALTER_ADD_FIRST_IMP_ECPM error. " + t.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN is_first_imp_reported INTEGER DEFAULT 0");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL ALTER_ADD_IS_FIRST_IMP_REPORTED error. " + t.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN last_session_imp_cnt REAL DEFAULT 0");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL ALTER_ADD_LAST_SESSION_IMP_CNT error. " + t.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN last_session_rev REAL DEFAULT 0");
                    } catch (Throwable t) {
                        Logger.error("velvatra", "execSQL ALTER_ADD_LAST_SESSION_REV error. " + t.getMessage());
                    }
                }
            } catch (Exception e) {
                // The exception is printed and the upgrade returns with whatever steps have
                // completed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDowngradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops every table, so all stored rows are lost and the tables are rebuilt at
        // the current schema.
        dropTables(db);
        createTables(db);
    }

    @Override
    public int getVersion() {
        // Raising this value needs a matching "oldVersion < N" step in onUpgradeTables and the
        // same change in createTables.
        return 6;
    }

    @Override
    public String getDatabaseName() {
        // Changing the name opens a different file, and the existing data is no longer read.
        return "velvatra" + ".db";
    }


    public final void createTables(SQLiteDatabase db) {
        try {
            // All create and alter statements share one try block. The first failure skips every
            // statement after it and is only printed.
            db.execSQL("CREATE TABLE IF NOT EXISTS request_info(id TEXT, req_type INTEGER, req_url TEXT, req_head TEXT, req_content TEXT, time INTEGER, extra TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
            // ad_frequency is created without these columns and then altered, matching the result
            // of upgrade step 3.
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");
            // This runs after the ALTERs in the same try block. If an ALTER fails, for example on
            // a column that already exists, ad_metrics is not created.
            db.execSQL("CREATE TABLE IF NOT EXISTS ad_metrics(dimension_key TEXT PRIMARY KEY, imp_cnt_total REAL DEFAULT 0, rev_total REAL DEFAULT 0, ecpm_total REAL DEFAULT 0, session_cnt_total REAL DEFAULT 0, order_cnt_total REAL DEFAULT 0, order_amt_total REAL DEFAULT 0, imp_cnt_cur REAL DEFAULT 0, rev_cur REAL DEFAULT 0, ecpm_cur REAL DEFAULT 0, session_cnt_cur REAL DEFAULT 0, order_cnt_cur REAL DEFAULT 0, order_amt_cur REAL DEFAULT 0, first_imp_ecpm REAL DEFAULT 0, is_first_imp_reported INTEGER DEFAULT 0, last_session_imp_cnt REAL DEFAULT 0, last_session_rev REAL DEFAULT 0, updated_at INTEGER DEFAULT 0)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All drops share one try block, so a failing drop leaves the later tables in place.
     */
    public final void dropTables(SQLiteDatabase db) {
        try {
            // IF EXISTS keeps a missing table from failing the drop.
            db.execSQL("DROP TABLE IF EXISTS 'request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'agent_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'track_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'ad_frequency'");
            db.execSQL("DROP TABLE IF EXISTS 'ad_metrics'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dropAndCreateTables(SQLiteDatabase db) {
        // Wipes all rows and rebuilds the current schema, the same pair of calls that
        // onDowngradeTables makes.
        dropTables(db);
        createTables(db);
    }

}
