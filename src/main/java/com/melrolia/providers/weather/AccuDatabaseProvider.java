/*
 * Serves read-only queries over a prepackaged city database through a ContentProvider. onCreate
 * first has DBUtils place the bundled database file where the helper will open it, then builds the
 * helper. query accepts only the single registered table path and runs it through a
 * SQLiteQueryBuilder bound to a fixed projection map. insert, update and delete change nothing,
 * and getType and query throw IllegalArgumentException for any URI that does not match.
 */
package com.melrolia.providers.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class AccuDatabaseProvider extends ContentProvider
{
    
    /**
     * Set in onCreate; query dereferences it, so it relies on onCreate having run first.
     */
    AccuDBHelper mAccuDBHelper = null;
    private static final UriMatcher sUriMatcher;

    private static HashMap<String, String> sAccuDatabaseProjectionMap;

    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the only registered match; any other path, including the table path with an id
        // appended, yields NO_MATCH.
        sUriMatcher.addURI("com.melrolia.providers.accu", "accu_weather_table", 1);

        // Maps each of the ten exposed columns to itself, which limits the columns a caller can
        // request through the query builder to these names.
        sAccuDatabaseProjectionMap = new HashMap<String, String>();

        sAccuDatabaseProjectionMap.put("_id", "_id");
        sAccuDatabaseProjectionMap.put("en_city", "en_city");
        sAccuDatabaseProjectionMap.put("en_country", "en_country");
        sAccuDatabaseProjectionMap.put("cn_city", "cn_city");
        sAccuDatabaseProjectionMap.put("cn_country", "cn_country");
        sAccuDatabaseProjectionMap.put("tw_city", "tw_city");
        sAccuDatabaseProjectionMap.put("tw_country", "tw_country");
        sAccuDatabaseProjectionMap.put("cn_city_spell", "cn_city_spell");
        sAccuDatabaseProjectionMap.put("cn_country_spell", "cn_country_spell");
        sAccuDatabaseProjectionMap.put("city_id", "city_id");
    }

    @Override
    public boolean onCreate()
    {
        WeatherLog.d("WeatherProvider", "AccuDatabaseProvider copy DB");
        // The copy runs before the helper exists, so the first query opens the bundled file and
        // not a fresh one.
        DBUtils.copyDbFile(getContext());
        mAccuDBHelper = new AccuDBHelper(getContext());
        WeatherLog.d("WeatherProvider", "AccuDatabaseProvider onCreate");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {

        // Always reports zero rows affected.
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        switch (sUriMatcher.match(uri))
        {
            // The MIME type is a directory type, since only the whole-table URI is matched.
            case 1:
                return "vnd.android.cursor.dir/vnd.com.melrolia.providers.accu.accu_weather_table";

            default:
                throw new IllegalArgumentException("Unknown URI "
                        + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {

        // No row is stored and no URI is returned for it.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        WeatherLog.v("WeatherProvider", "ACCU_TABLE Uri=" + uri);
        switch (sUriMatcher.match(uri))
        {

            case 1:
                WeatherLog.v("WeatherProvider", "ACCU_TABLE Uri");
                qb.setTables("accu_weather_table");
                qb.setProjectionMap(sAccuDatabaseProjectionMap);
                break;
            default:

                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The database is opened lazily here on the first query, not in onCreate.
        SQLiteDatabase db = mAccuDBHelper.getReadableDatabase();

        // Group-by and having are always null, so only the caller's selection, arguments and sort
        // order shape the result.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {

        // Always reports zero rows updated.
        return 0;
    }

    private class AccuDBHelper extends SQLiteOpenHelper
    {
        public AccuDBHelper(Context context)
        {
            // The schema and data come from the copied file; because onUpgrade does nothing,
            // refreshing the contents depends on DBUtils replacing the file.
            super(context, "accu_weather.db", null, 303);
            WeatherLog.d("WeatherProvider", "AccuDBHelper AccuDBHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Creates no tables, because the tables are expected to come from the copied file.
            WeatherLog.d("WeatherProvider", "AccuDBHelper onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            return;
        }
    }
}
