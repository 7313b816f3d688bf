/*
 * Robolectric tests of the provider behind the accu authority, driven through the application's
 * ContentResolver. The first test reads the city table with country filters, default order and
 * descending order. It also expects insert, update and delete to change nothing, an unknown path
 * to throw, and a preference flag to be set once the table is readable. The second test puts a
 * non-database file where accu_weather.db lives and expects queries to work anyway.
 */
package com.melrolia.providers.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccuDatabaseProviderTest {
    private static final Uri TABLE = Uri.parse("content://com.melrolia.providers.accu/accu_weather_table");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Joins column 0 (en_city) of each row with commas in cursor order, giving "" when nothing
     * matches; city_id is projected but never read.
     */
    private String cities(String selection, String... args) {
        StringBuilder names = new StringBuilder();
        try (Cursor c = resolver.query(TABLE, new String[] {"en_city", "city_id"}, selection, args, null)) {
            while (c.moveToNext()) {
                names.append(names.length() == 0 ? "" : ",").append(c.getString(0));
            }
        }
        return names.toString();
    }

    @Test
    public void answersQueriesOnTheShippedCityTable() {
        assertEquals("Beijing,Shanghai", cities("en_country=?", "China"));
        // The provider is expected to record key "1.0" as true in the "accu_db_sp_name"
        // preferences after its first query.
        assertTrue(context.getSharedPreferences("accu_db_sp_name", Context.MODE_PRIVATE).getBoolean("1.0", false));

        ContentValues values = new ContentValues();
        values.put("en_city", "Nowhere");
        // Writes are refused: insert gives null and update and delete report 0 rows; the full
        // five-city listing that follows proves nothing changed.
        assertNull(resolver.insert(TABLE, values));
        assertEquals(0, resolver.update(TABLE, values, null, null));
        assertEquals(0, resolver.delete(TABLE, null, null));
        assertEquals("Beijing,Shanghai,Taipei,London,New York", cities(null));
        try (Cursor c = resolver.query(TABLE, new String[] {"en_city"}, null, null, "en_city DESC")) {
            c.moveToFirst();
            // Taipei sorts last by name, so it comes first under DESC.
            assertEquals("Taipei", c.getString(0));
        }

        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://com.melrolia.providers.accu/other"), null, null, null, null));
        assertEquals("vnd.android.cursor.dir/vnd.com.melrolia.providers.accu.accu_weather_table", resolver.getType(TABLE));
        assertEquals("vnd.android.cursor.dir/vnd.weather.cityconditions", resolver.getType(Weather.Settings.CONTENT_URI));
    }

    @Test
    public void replacesACopyLeftByAnotherVersion() throws Exception {
        // If the provider opened this file as-is, the query would fail; the expected Taipei row
        // shows the file gets replaced with a readable copy.
        File stale = context.getDatabasePath("accu_weather.db");
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write("not a database".getBytes("UTF-8"));
        }
        assertEquals("Taipei", cities("tw_country=?", "臺灣"));
    }
}
