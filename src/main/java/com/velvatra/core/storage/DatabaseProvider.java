/*
 * Abstract base that owns one SQLiteOpenHelper and hands schema work to subclasses. The helper's
 * onCreate, onUpgrade and onDowngrade callbacks forward to onCreateTables, onUpgradeTables and
 * onDowngradeTables. The constructor calls getDatabaseName and getVersion, so those overrides run
 * before the subclass's own fields are set and must not depend on them. readDatabase and
 * writeDatabase open the database through the helper on demand.
 */
package com.velvatra.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 提供 SDK 数据库表的创建与版本迁移接口
 */
public abstract class DatabaseProvider {

    public OpenHelper helper;

    /**
     * 构造数据库助手
     *
     * @param context Android Context
     */
    public DatabaseProvider(Context context) {
        this.helper = new OpenHelper(context, getDatabaseName(), getVersion());
    }

    /**
     * 获取只读数据库
     */
    public SQLiteDatabase readDatabase() {
        // Unlike writeDatabase, this lets the helper's exception propagate when the database
        // cannot be opened.
        return helper.getReadableDatabase();
    }

    /**
     * 获取可写数据库，失败时返回 null
     */
    public synchronized SQLiteDatabase writeDatabase() {
        // Any Exception from opening is swallowed and null is returned, so callers must check for
        // null.
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
        } catch (Exception ignored) {
        }
        return database;
    }

    /**
     * 获取数据库名称
     */
    public abstract String getDatabaseName();

    /**
     * 创建所有表
     */
    public abstract void onCreateTables(SQLiteDatabase database);

    /**
     * 将表从 oldVersion 降级到 newVersion
     */
    public abstract void onDowngradeTables(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * 获取数据库版本号
     */
    public abstract int getVersion();

    /**
     * 将表从 oldVersion 升级到 newVersion
     */
    public abstract void onUpgradeTables(SQLiteDatabase database, int oldVersion, int newVersion);


    /**
     * SQLiteOpenHelper 的内部实现
     */
    public class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, int version) {
            // The null argument selects the default cursor factory.
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The helper calls this only when the database file is first created.
            onCreateTables(database);
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's own onDowngrade throws, so overriding it is what lets a lower
            // version open at all.
            onDowngradeTables(database, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onUpgradeTables(database, oldVersion, newVersion);
        }
    }
}
