/*
 * Base for the table stores: it keeps the DatabaseProvider and hands its writable and readable
 * databases to subclasses such as EventWriter.
 */
package com.velvatra.core.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table's access to the SDK database.
 */
public abstract class RecordStore<T> {

    public final DatabaseProvider provider;

    public RecordStore(DatabaseProvider provider) {
        this.provider = provider;
    }

    /** The writable database, or null when it cannot be opened. */
    public SQLiteDatabase writableDatabase() {
        return provider.writeDatabase();
    }

    public SQLiteDatabase readableDatabase() {
        return provider.readDatabase();
    }
}
