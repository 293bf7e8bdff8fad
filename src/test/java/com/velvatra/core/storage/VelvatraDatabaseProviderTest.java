/*
 * Checks that opening velvatra.db through VelvatraDatabaseProvider over a hand-built version-1
 * database ends with the same user tables and column lists as a fresh create. schema() reads the
 * SQLite catalogue into a sorted map. The test records the fresh schema first, then deletes the
 * file and writes the old single table at version 1. It then reopens the file through a new
 * provider and compares the two maps.
 */
package com.velvatra.core.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An upgrade from version 1 ends with the same tables and columns as a fresh velvatra.db. */
@RunWith(RobolectricTestRunner.class)
public class VelvatraDatabaseProviderTest {

    /**
     * Maps each table to a string of "name type," pairs in table_info column order, so a renamed,
     * retyped or reordered column changes the string. The TreeMap sorts the table names, so
     * catalogue order cannot affect equality. Internal sqlite_ tables and android_metadata are
     * excluded so that only the provider's own tables count.
     */
    static Map<String, String> schema(SQLiteDatabase db) {
        Map<String, String> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (t.moveToNext()) {
                StringBuilder columns = new StringBuilder();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.append(c.getString(1)).append(' ').append(c.getString(2)).append(',');
                }
                tables.put(t.getString(0), columns.toString());
            }
        }
        return tables;
    }

    @Test
    public void upgradeFromVersion1EqualsAFreshCreate() {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> fresh = schema(new VelvatraDatabaseProvider(app).writeDatabase());
        // Without the delete, the next open would find the fresh schema already in place and the
        // upgrade path would never run.
        app.deleteDatabase("velvatra.db");

        SQLiteDatabase v1 = app.openOrCreateDatabase("velvatra.db", Context.MODE_PRIVATE, null);
        v1.execSQL("CREATE TABLE request_info(id TEXT, req_type INTEGER, req_url TEXT, req_head TEXT, req_content TEXT, time INTEGER, extra TEXT )");
        // Setting user_version to 1 makes this file look like an old database to the provider that
        // opens it next.
        v1.setVersion(1);
        v1.close();
        Map<String, String> upgraded = schema(new VelvatraDatabaseProvider(app).writeDatabase());

        // Pinning the fresh count at five stops the test from passing when both maps are empty.
        assertEquals(5, fresh.size());
        assertEquals(fresh, upgraded);
    }
}
