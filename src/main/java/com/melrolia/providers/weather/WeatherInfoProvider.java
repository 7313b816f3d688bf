/*
 * Serves four SQLite tables (selected cities, weather conditions, all cities and settings) through
 * ContentProvider calls, with a static UriMatcher routing each URI to a table and, for "/#" URIs,
 * to a row id that is folded into the WHERE clause. Queries run through SQLiteQueryBuilder with a
 * per-table projection map, and condition queries read a view rather than the conditions table.
 * Every insert, update and delete notifies the ContentResolver, so cursors returned by query can
 * refresh. A condition update deletes the city's row and inserts a new one inside one transaction,
 * and applyBatch wraps a list of operations in an outer transaction that these nested updates sit
 * inside. onCreate must run first, since every other call uses the helper and resolver it stores.
 */
package com.melrolia.providers.weather;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides access to a database of weather.
 * 
 */
public class WeatherInfoProvider extends ContentProvider implements SQLiteTransactionListener{
    /**
     * Authority shared by the matcher table and CONTENT_URI; delete, insert, query and update
     * reject URIs with any other authority by throwing IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.melrolia.providers.weather";

    /**
     * Match codes returned by sUriMatcher: each odd code names a whole table, and the following
     * even code names a single row addressed by a numeric last path segment.
     */
    private static final int SELECTEDCITIES = 1;
    private static final int SELECTEDCITIES_ID = 2;
    private static final int CONDITION = 3;
    private static final int CONDITION_ID = 4;
    private static final int ALLCITIES = 5;
    private static final int ALLCITIES_ID = 6;
    private static final int SETTINGS = 7;
    private static final int SETTINGS_ID = 8;

    /**
     * Built once in the static block and only read afterwards.
     */
    private static final UriMatcher sUriMatcher;
    public static final String[] Condition_Columns = null;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * updateConditionInTransaction notifies PASS_URI when a replacement is marked successful, and
     * FAIL_URI when it throws.
     */
    private static final Uri PASS_URI = Weather.Conditions.CONDITION_URI_UPDATE_SUCCESS;
    private static final Uri FAIL_URI = Weather.Conditions.CONDITION_URI_UPDATE_FAIL;

    /**
     * Set in onCreate and cleared by shutdown; every data method opens its database through it.
     */
    private WeatherSQLiteHelper mSQLHelper = null;
    private ContentResolver mContentResolver;
    /**
     * Assigned only by applyBatch; the single-call methods use local database references instead.
     */
    private SQLiteDatabase mDb;


    public static final String[] SELECTEDCITIES_PROJECTION = new String[] {
            "_id", "cityName", "engName",
            "isAuto" };
    public static final String[] SETTING_PROJECTION = new String[] {
            "settingKey", "settingValue"
    };
    public static final String[] WEATHERVIEW_PROJECTION = new String[] {
    	"_id", "cityId", "cityName",
        "engName", "condition",
        "currentDegree", "highDegree", "lowDegree",
        "imgIcon", "windCondition",
        "updateTime", "week", "date",
        "weatherURL"
    };

    /**
     * Identity column maps, one per table; SQLiteQueryBuilder rejects requested columns not listed
     * in the map, and for a null projection it returns every listed column.
     */
    private static HashMap<String, String> sWeatherSelectedCityProjectionMap;
    private static HashMap<String, String> sWeatherConditionProjectionMap;
    private static HashMap<String, String> sWeatherAllCityProjectionMap;
    private static HashMap<String, String> sWeatherSettingsProjectionMap;



    /**
     * Resolves the table from the URI; for a row URI the path id is ANDed in front of the caller's
     * clause, so "conditions/5" with where "cityId = 3" deletes row 5 only if its cityId is 3.
     * Returns SQLite's affected-row count and notifies the exact URI given, even when nothing was
     * deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SELECTEDCITIES:
                count = deleteTable(db, "selectedcities", where, whereArgs);
                break;
            case SELECTEDCITIES_ID:
                where = setConditionWhereClause("_id", uri, 1, where);
                count = deleteTable(db, "selectedcities", where, whereArgs);
                break;
            case CONDITION:
                count = deleteTable(db, "conditions", where, whereArgs);
                break;
            case CONDITION_ID:
                where = setConditionWhereClause("_id", uri, 1, where);
                count = deleteTable(db, "conditions", where, whereArgs);
                break;
            case ALLCITIES:
                count = deleteTable(db, "allcities", where, whereArgs);
                break;
            case ALLCITIES_ID:
                where = setConditionWhereClause("_id", uri, 1, where);
                count = deleteTable(db, "allcities", where, whereArgs);
                break;
            case SETTINGS:
                count = deleteTable(db, "settings", where, whereArgs);
                break;
            case SETTINGS_ID:
                where = setConditionWhereClause("_id", uri, 1, where);
                count = deleteTable(db, "settings", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        mContentResolver.notifyChange(uri, null);
        return count;
    }

    private int deleteTable(SQLiteDatabase db, String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }


    /**
     * Builds "<column> = <segment>" from the path segment at segment_position; for "settings/9"
     * the segments are ["settings", "9"], so position 1 yields "_id = 9". A caller clause is
     * appended after AND, and a null one leaves the id test alone.
     */
    private String setConditionWhereClause(String conditionName, Uri uri, int segment_position, String where) {
        String tempwhere = conditionName + " = " + uri.getPathSegments().get(segment_position);
        if (where != null) {
            tempwhere = tempwhere + " AND " + where;
        }
        return tempwhere;
    }


    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, including ones the matcher does not recognise.
        return "vnd.android.cursor.dir/vnd.weather.cityconditions";
    }

    /**
     * Only the four table URIs are accepted; a row URI such as "conditions/3" falls to the default
     * branch and throws. Each helper returns the URI of the new row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri resultUri = uri;
        switch (sUriMatcher.match(uri)) {
            case SELECTEDCITIES:
                resultUri = insertDataToCities(uri, initialValues);
                return resultUri;
            case CONDITION:
                resultUri = insertConditionToConditions(uri, initialValues);
                return resultUri;
            case ALLCITIES:
                resultUri = insertDataToAllCities(uri, initialValues);
                return resultUri;
            case SETTINGS:
                resultUri = insertDataToSetting(uri, initialValues);
                return resultUri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    /**
     * Copies the values, inserts them into settings and returns the new row's URI built on
     * Weather.Settings.CONTENT_ID_URI_BASE.
     */
    private Uri insertDataToSetting(Uri uri, ContentValues initialValues) {
        Uri resultUri = uri;
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        long rowId = db.insert("settings", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so any row id above zero counts as success.
        // The notification goes to the new row's URI, not to the table URI that was passed in.
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(Weather.Settings.CONTENT_ID_URI_BASE, rowId);
            mContentResolver.notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("fail to insert data to setting:" + uri);
    }

    /**
     * Follows the same steps as insertDataToSetting against allcities, with the result URI built
     * on Weather.AllCities.CONTENT_ID_URI_BASE.
     */
    private Uri insertDataToAllCities(Uri uri, ContentValues initialValues) {
        Uri resultUri = uri;
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        long rowId = db.insert("allcities", null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(Weather.AllCities.CONTENT_ID_URI_BASE, rowId);
            mContentResolver.notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * Runs the operations inside one transaction on the writable database. When any operation
     * throws, endTransaction rolls back the work since the last yield and the exception reaches
     * the caller with no results. The operations call back into this provider's insert, update and
     * delete, so condition updates open nested transactions inside this one, which
     * updateConditionInTransaction detects through inTransaction.
     */
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
    	final int numOperations = operations.size();
    	WeatherLog.d("WeatherProvider", "applyBatch--->"+numOperations);
    	mDb = mSQLHelper.getWritableDatabase();
    	// The provider itself is the listener, and its callbacks do nothing.
    	mDb.beginTransactionWithListener(this);
        ContentProviderResult[] results = new ContentProviderResult[numOperations];
        try {
            for (int i = 0; i < numOperations; i++) {
                // From the second operation on, an operation marked as a yield point lets another
                // waiting database user in. The work done so far is committed at that moment, with
                // a 4000 ms pause after yielding, so a later failure cannot undo those earlier
                // operations.
                if (i > 0 && operations.get(i).isYieldAllowed()) {
                	mDb.yieldIfContendedSafely(4000);
                }
                // Passing the results array lets an operation back-reference ids produced by
                // earlier operations in the list.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when no operation threw.
            mDb.setTransactionSuccessful();
        } finally {
        	// Without the success mark this rolls back, and an exception from an operation still
        	// propagates after it runs.
        	mDb.endTransaction();
        }
        return results;
	}

    /**
     * Copies the values, inserts them into selectedcities and returns the row URI built on
     * Weather.SelectedCities.CONTENT_ID_URI_BASE, throwing SQLException when SQLite reports no
     * row.
     */
    private Uri insertDataToCities(Uri uri, ContentValues initialValues) {
        Uri resultUri = uri;
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        long rowId = db.insert("selectedcities", null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(Weather.SelectedCities.CONTENT_ID_URI_BASE, rowId);
            mContentResolver.notifyChange(resultUri, null);
            return resultUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertConditionToConditions(Uri uri, ContentValues initialValues) {
        Uri resultUri = uri;
        ContentValues values;
        // The copy matters here because missing keys are added below, and the caller's object
        // stays as it was.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Missing condition and imgIcon keys become empty strings, so a new row never gets null in
        // them from an absent key, and the insert always has at least two columns.
        if (!values.containsKey("condition")) {
            values.put("condition", "");
        }
        if (!values.containsKey("imgIcon")) {
            values.put("imgIcon", "");
        }

        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        long rowId = db.insert("conditions", null, values);
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(Weather.Conditions.CONTENT_ID_URI_BASE, rowId);
            mContentResolver.notifyChange(resultUri, null);
            
            return resultUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Only stores the helper and resolver. No database is opened here, so an open failure shows up
     * on the first data call.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        WeatherLog.d("WeatherProvider", "WeatherInfoProvider onCreate");
        mSQLHelper = WeatherSQLiteHelper.getInstance(context);
        mContentResolver = context.getContentResolver();
        return true;
    }

    /**
     * For a row URI, "_id=<id>" is added through appendWhere, which SQLiteQueryBuilder combines
     * with the caller's selection by AND, so both must hold. For example, "allcities/4" with
     * selection "cityName = ?" returns row 4 only if its name matches.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        WeatherLog.v("WeatherProvider", "Uri=" + uri);
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case SELECTEDCITIES:
                tableName = "selectedcities";
                setQueryCondition(false, qb, tableName, sWeatherSelectedCityProjectionMap, null);
                break;
            case SELECTEDCITIES_ID:
                tableName = "selectedcities";
                setQueryCondition(true, qb, tableName, sWeatherSelectedCityProjectionMap, "_id=" + uri.getPathSegments().get(1));
                break;
            case CONDITION:
                // Condition reads use the view_weather view while writes on the same URIs go to
                // the conditions table; the map lists cityName, engName and weatherURL alongside
                // the condition columns.
                tableName = "view_weather";
                setQueryCondition(false, qb, tableName, sWeatherConditionProjectionMap, null);
                break;
            case CONDITION_ID:
                tableName = "view_weather";
                setQueryCondition(true, qb, tableName, sWeatherConditionProjectionMap, "_id=" + uri.getPathSegments().get(1));
                break;
            case ALLCITIES:
                tableName = "allcities";
                setQueryCondition(false, qb, tableName, sWeatherAllCityProjectionMap, null);
                break;
            case ALLCITIES_ID:
                tableName = "allcities";
                setQueryCondition(true, qb, tableName, sWeatherAllCityProjectionMap, "_id=" + uri.getPathSegments().get(1));
                break;
            case SETTINGS:
                tableName = "settings";
                setQueryCondition(false, qb, tableName, sWeatherSettingsProjectionMap, null);
                break;
            case SETTINGS_ID:
                tableName = "settings";
                setQueryCondition(true, qb, tableName, sWeatherSettingsProjectionMap, "_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // notifyChange calls from the write methods on this URI reach the returned cursor.
        c.setNotificationUri(mContentResolver, uri);
        return c;
    }

    /**
     * The where argument is applied only when byId is true, which is why the table cases pass
     * null.
     */
    private void setQueryCondition(boolean byId, SQLiteQueryBuilder sqb, String tableName,
            HashMap<String, String> projectionMap, String where) {
        sqb.setTables(tableName);
        sqb.setProjectionMap(projectionMap);
        if (byId) {
            sqb.appendWhere(where);
        }
    }

    /**
     * Ordinary tables update with the caller's selection, narrowed by the path id for row URIs,
     * and return the affected-row count. Both condition URIs ignore selection, selectionArgs and
     * any path id and go through updateConditionInTransaction, which picks rows by the cityId
     * inside the values.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mSQLHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SELECTEDCITIES:
                count = updateTable(db, "selectedcities", values, selection,
                        selectionArgs);
                break;
            case SELECTEDCITIES_ID:
                selection = setConditionWhereClause("_id", uri, 1, selection);
                count = updateTable(db, "selectedcities", values, selection,
                        selectionArgs);
                break;
            case CONDITION:
                count = updateConditionInTransaction(db,values, uri);
                break;
            case CONDITION_ID:
            	count = updateConditionInTransaction(db, values, uri);
                break;
            case ALLCITIES:
                count = updateTable(db, "allcities", values, selection,
                        selectionArgs);
                break;
            case ALLCITIES_ID:
                selection = setConditionWhereClause("_id", uri, 1, selection);
                count = updateTable(db, "allcities", values, selection,
                        selectionArgs);
                break;
            case SETTINGS:
                count = updateTable(db, "settings", values, selection,
                        selectionArgs);
                break;
            case SETTINGS_ID:
                selection = setConditionWhereClause("_id", uri, 1, selection);
                count = updateTable(db, "settings", values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        mContentResolver.notifyChange(uri, null);
        return count;
    }

    /**
     * Replaces a city's condition row instead of editing it: it deletes the rows with the values'
     * cityId, then inserts the values as a new row, so the row gets a new _id. Both steps share
     * one transaction, so a failed insert leaves the old row in place.
     */
    private int updateConditionInTransaction(SQLiteDatabase db, ContentValues values, Uri uri) {
    	WeatherLog.d("WeatherProvider","updateConditionInTransaction");
    	 
         // Read before beginning, so it reflects only an outer transaction such as the one
         // applyBatch opens.
         boolean inBatch = db.inTransaction();
         db.beginTransactionWithListener(this);
        try{
        	// values must hold cityId. When the key is absent, getAsInteger yields null and the
        	// unboxing throws, which the catch below turns into the failure path.
        	int id = values.getAsInteger("cityId");
            // For cityId 12 the clause is "cityId = '12'", matching every condition row of that
            // city.
            String where = "cityId" + " = '" + id + "'";
            // The delete goes back through the public delete method on the collection uri, so the
            // city's row goes whatever id the uri names. It therefore also sends a change
            // notification for the collection uri before the insert runs.
            delete(Weather.Conditions.CONTENT_URI, where, null);
            // A failed insert throws SQLException, which skips the success mark, so endTransaction
            // undoes the delete too.
            insertConditionToConditions(uri, values);
            db.setTransactionSuccessful();
            // Observers listen on PASS_URI and FAIL_URI to learn the outcome, because the returned
            // count is 0 on both paths outside a batch.
            mContentResolver.notifyChange(PASS_URI, null);
            WeatherLog.d("WeatherProvider","Transaction success");
        }
        catch (Exception e) {
        	mContentResolver.notifyChange(FAIL_URI, null);
        	// In a batch the failed nested transaction rolls back every operation, so the batch
        	// must fail as well.
        	if (inBatch) {
        		throw e;
        	}
			// Outside a batch, the failure is reported only through FAIL_URI and a zero count.
			return 0;
		}
        finally{
        	WeatherLog.d("WeatherProvider","Transaction ended");
        	// Runs on both paths; without setTransactionSuccessful it rolls back this transaction,
        	// or marks the enclosing batch transaction as failed.
        	db.endTransaction();
        }
        
       return 0;
	}

	/**
	 * Returns the number of rows SQLite changed.
	 */
	private int updateTable(SQLiteDatabase db, String table, ContentValues values, String selection,
            String[] selectionArgs) {
        return db.update(table, values, selection, selectionArgs);
    }

    /**
     * Closes the helper and drops it, after which the data methods have no helper to open a
     * database with, so it must be the last call. The null check makes a second call do nothing.
     */
    @Override
    public void shutdown() {
        if (mSQLHelper != null) {
            mSQLHelper.close();
            mSQLHelper = null;
        }
    }
    
    
	/**
	 * Callbacks required by SQLiteTransactionListener. The provider passes itself when beginning
	 * transactions but takes no action on begin, commit or rollback.
	 */
	@Override
	public void onBegin() {
	}

	@Override
	public void onCommit() {
	}

	@Override
	public void onRollback() {
	}
	
	static {
        // URIs that match no pattern return NO_MATCH and end in the default branches, which throw.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "selectedcities", SELECTEDCITIES);
        // "#" accepts only a numeric segment, so the path segment 1 read by the CRUD methods is
        // always digits.
        sUriMatcher.addURI(AUTHORITY, "selectedcities/#", SELECTEDCITIES_ID);
        
        // Keys are the column names callers may request; each maps to the same column name in the
        // table.
        sWeatherSelectedCityProjectionMap = new HashMap<String, String>();
        sWeatherSelectedCityProjectionMap.put("_id", "_id");
        sWeatherSelectedCityProjectionMap.put("cityName", "cityName");
        sWeatherSelectedCityProjectionMap.put("isAuto", "isAuto");
        sWeatherSelectedCityProjectionMap.put("engName", "engName");
        sWeatherSelectedCityProjectionMap.put("data4", "data4");
        sWeatherSelectedCityProjectionMap.put("data5", "data5");

        sUriMatcher.addURI(AUTHORITY, "conditions", CONDITION);
        sUriMatcher.addURI(AUTHORITY, "conditions/#", CONDITION_ID);
        sWeatherConditionProjectionMap = new HashMap<String, String>();
        sWeatherConditionProjectionMap.put("_id", "_id");
        sWeatherConditionProjectionMap.put("cityId", "cityId");
        sWeatherConditionProjectionMap.put("condition", "condition");
        sWeatherConditionProjectionMap.put("currentDegree", "currentDegree");
        sWeatherConditionProjectionMap.put("highDegree", "highDegree");
        sWeatherConditionProjectionMap.put("lowDegree", "lowDegree");
        sWeatherConditionProjectionMap.put("imgIcon", "imgIcon");
        sWeatherConditionProjectionMap.put("windCondition", "windCondition");
        sWeatherConditionProjectionMap.put("sunrise", "sunrise");
        sWeatherConditionProjectionMap.put("sunset", "sunset");
        sWeatherConditionProjectionMap.put("updateTime", "updateTime");
        sWeatherConditionProjectionMap.put("cityName", "cityName");
        sWeatherConditionProjectionMap.put("engName", "engName");
        sWeatherConditionProjectionMap.put("weatherURL", "weatherURL");

        sUriMatcher.addURI(AUTHORITY, "allcities", ALLCITIES);
        sUriMatcher.addURI(AUTHORITY, "allcities/#", ALLCITIES_ID);
        // Only _id and cityName are listed, so queries on allcities can request just those two
        // columns.
        sWeatherAllCityProjectionMap = new HashMap<String, String>();
        sWeatherAllCityProjectionMap.put("_id", "_id");
        sWeatherAllCityProjectionMap.put("cityName", "cityName");


        sUriMatcher.addURI(AUTHORITY, "settings", SETTINGS);
        sUriMatcher.addURI(AUTHORITY, "settings/#", SETTINGS_ID);
        sWeatherSettingsProjectionMap = new HashMap<String, String>();
        sWeatherSettingsProjectionMap.put("_id", "_id");
        sWeatherSettingsProjectionMap.put("settingKey", "settingKey");
        sWeatherSettingsProjectionMap.put("settingValue", "settingValue");
    }

}
