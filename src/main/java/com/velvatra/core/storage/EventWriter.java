/*
 * Stores, reads and removes tracking events in one SQLite table, using the databases that the
 * RecordStore base gets from a DatabaseProvider. getInstance keeps one writer per provider.
 * Callers insert records, read the oldest batch with query and pass that batch back to delete once
 * it has been handled. Every data method is synchronized on the writer.
 */
package com.velvatra.core.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.core.record.EventRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored tracking events (track_request_info of velvatra.db), oldest first.
 */
public class EventWriter extends RecordStore<EventRecord> {

    public static EventWriter instance;

    public final String table;

    public EventWriter(DatabaseProvider provider, String table) {
        super(provider);
        this.table = table;
    }

    public static synchronized EventWriter getInstance(DatabaseProvider provider) {
        // Passing a different provider replaces the shared writer, while callers that hold the old
        // writer keep using it.
        if (instance == null || instance.provider != provider) {
            instance = new EventWriter(provider, "track_request_info");
        }
        return instance;
    }

    public synchronized long insert(EventRecord record) {
        SQLiteDatabase db = writableDatabase();
        // Returns -1 when the database cannot be opened, the same value SQLiteDatabase.insert
        // returns on failure.
        if (db == null) return -1;
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("req_content", record.content);
        values.put("create_time", record.createTime);
        return db.insert(table, null, values);
    }

    public synchronized List<EventRecord> query(int limit) {
        List<EventRecord> records = new ArrayList<>();
        // Sorting by create_time ascending returns the oldest rows first, at most limit of them.
        try (Cursor cursor = readableDatabase().query(table, new String[]{"id", "req_content", "create_time"},
                null, null, null, null, "create_time", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord();
                record.id = cursor.getString(0);
                record.content = cursor.getString(1);
                record.createTime = cursor.getLong(2);
                records.add(record);
            }
        }
        return records;
    }

    public synchronized void delete(List<EventRecord> records) {
        SQLiteDatabase db = writableDatabase();
        if (db == null) return;
        for (EventRecord record : records) {
            // One delete runs per record, matched by id. The id column has no unique key, so every
            // row sharing that id is removed by the first match.
            db.delete(table, "id=?", new String[]{record.id});
        }
    }
}
