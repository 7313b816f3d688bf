/*
 * Robolectric tests of the weather provider, all run through ContentResolver calls against a
 * database that each test starts from scratch. Two static stores are shared between tests: the
 * helper's sSingleton, cleared before each test, and the ShadowCdaResources value map, cleared
 * after each test. They cover the default rows, reads and writes on selectedcities, conditions,
 * allcities and settings, and notifications on condition updates. They also cover all-or-nothing
 * batches, the upgrade of a hand-built version 301 file, and seeding cities from the device's XML
 * settings.
 */
package com.melrolia.providers.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.melrolia.providers.weather.stubs.ShadowCdaResources;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherInfoProviderTest {
    private static final String AUTHORITY = "com.melrolia.providers.weather";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** The helper is a static singleton that outlives each test's data folder. */
    @Before
    public void freshDatabase() throws Exception {
        // Closing the old helper drops its connection to the previous test's file, and nulling the
        // field makes the next getInstance build a new helper that creates or upgrades the
        // database.
        Field singleton = WeatherSQLiteHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        WeatherSQLiteHelper old = (WeatherSQLiteHelper) singleton.get(null);
        if (old != null) {
            old.close();
        }
        singleton.set(null, null);
    }

    @After
    public void noDeviceValues() {
        // Device values set with device() would otherwise leak into the next test, because the map
        // is static.
        ShadowCdaResources.clear();
    }

    /**
     * Comma-joins the single projected column over every matching row in cursor order; an empty
     * string means no rows matched.
     */
    private String column(Uri uri, String column, String selection, String... args) {
        StringBuilder joined = new StringBuilder();
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, args, null)) {
            while (c.moveToNext()) {
                joined.append(joined.length() == 0 ? "" : ",").append(c.getString(0));
            }
        }
        return joined.toString();
    }

    private String setting(String key) {
        try (Cursor c = resolver.query(Weather.Settings.CONTENT_URI, WeatherInfoProvider.SETTING_PROJECTION,
                "settingKey=?", new String[] {key}, null)) {
            // Column 1 of SETTING_PROJECTION is taken as the value; a missing key gives "", which
            // the settings test uses to prove a delete.
            return c.moveToFirst() ? c.getString(1) : "";
        }
    }

    /**
     * Arguments alternate key, value; an odd count runs past the array end.
     */
    private ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    private SQLiteDatabase database() {
        // The shutdown check in the first test needs this to be the connection the provider itself
        // uses, because the provider has to close it.
        return WeatherSQLiteHelper.getInstance(context).getReadableDatabase();
    }

    @Test
    public void firstCallCreatesTheDatabaseWithDefaults() {
        // Six settings rows in this exact order are expected on a fresh database; citySequence "1"
        // points at the location city, which holds _id 1.
        assertEquals("degreeType,updateFre,currentPos,isnotRefreshall,isGpsAuto,citySequence",
                column(Weather.Settings.CONTENT_URI, "settingKey", null));
        assertEquals("1", setting("citySequence"));
        assertEquals("Current city", column(Weather.Conditions.CONTENT_URI, "cityName", "cityId=1"));

        SQLiteDatabase db = database();
        assertEquals(303, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view','trigger') ORDER BY name", null)) {
            ArrayList<String> names = new ArrayList<String>();
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
            // containsAll rather than equals, so SQLite's own tables such as android_metadata do
            // not break the check.
            assertTrue(names.containsAll(Arrays.asList("allcities", "selectedcities", "conditions",
                    "settings", "view_weather", "cities_cleanup_condition")));
        }
        try (ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY)) {
            // getLocalContentProvider returns the in-process provider object, so shutdown reaches
            // the same helper whose database is checked next.
            client.getLocalContentProvider().shutdown();
        }
        assertFalse(db.isOpen());
    }

    @Test
    public void selectedCitiesAreInsertedReadUpdatedAndDeletedById() {
        // Oslo gets _id 2 because the default location city already holds 1.
        Uri oslo = resolver.insert(Weather.SelectedCities.CONTENT_URI, values("cityName", "Oslo", "engName", "Oslo"));
        resolver.insert(Weather.SelectedCities.CONTENT_URI, values("cityName", "Bergen"));
        assertEquals(Uri.parse("content://" + AUTHORITY + "/selectedcities/2"), oslo);
        try (Cursor c = resolver.query(oslo, WeatherInfoProvider.SELECTEDCITIES_PROJECTION, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("Oslo", c.getString(1));
        }
        assertEquals(1, resolver.update(oslo, values("cityName", "Kristiania"), null, null));
        // Rows come back in _id order: the location city, then the renamed Oslo, then Bergen.
        assertEquals("Current city,Kristiania,Bergen", column(Weather.SelectedCities.CONTENT_URI, "cityName", null));

        // A conditions row for city 2 is added so the city delete can be shown to remove it too.
        resolver.insert(Weather.Conditions.CONTENT_URI, values("cityId", "2"));
        assertEquals(1, resolver.delete(oslo, null, null));
        assertEquals(0, DatabaseUtils.queryNumEntries(database(), "conditions", "cityId=2"));
        // A row with no cityName is expected to fail with SQLException.
        assertThrows(SQLException.class, () -> resolver.insert(Weather.SelectedCities.CONTENT_URI, values("engName", "Nowhere")));
    }

    /**
     * Counts onChange calls; with a null Handler the callback runs on the notifying thread, so the
     * count is already current when update returns.
     */
    private static class Counter extends ContentObserver {
        int changes;

        Counter() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            changes++;
        }
    }

    @Test
    public void conditionsAreReplacedPerCityAndTheOutcomeIsNotified() {
        resolver.insert(Weather.SelectedCities.CONTENT_URI, values("cityName", "Oslo"));
        resolver.insert(Weather.Conditions.CONTENT_URI, values("cityId", "2", "currentDegree", "5"));
        try (Cursor c = resolver.query(Weather.Conditions.CONTENT_URI,
                new String[] {"cityName", "condition", "imgIcon", "currentDegree"}, "cityId=2", null, null)) {
            c.moveToFirst();
            // The conditions view supplies cityName from selectedcities, and columns left out of
            // the insert read back as "".
            assertEquals(Arrays.asList("Oslo", "", "", "5"),
                    Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        Counter success = new Counter();
        Counter fail = new Counter();
        resolver.registerContentObserver(Weather.Conditions.CONDITION_URI_UPDATE_SUCCESS, false, success);
        resolver.registerContentObserver(Weather.Conditions.CONDITION_URI_UPDATE_FAIL, false, fail);

        // The selection is null, yet only the row whose cityId comes in the values is replaced,
        // and the success URI is notified once.
        resolver.update(Weather.Conditions.CONTENT_URI, values("cityId", "2", "condition", "Snow", "currentDegree", "-3"), null, null);
        assertEquals("Snow", column(Weather.Conditions.CONTENT_URI, "condition", "cityId=2"));
        assertEquals("-3", column(Weather.Conditions.CONTENT_URI, "currentDegree", "cityId=2"));
        assertEquals(1, success.changes);
        assertEquals(0, fail.changes);

        // Without cityId in the values no row changes; only the fail URI is notified and Snow
        // stays.
        resolver.update(Weather.Conditions.CONTENT_URI, values("condition", "Rain"), null, null);
        assertEquals(1, fail.changes);
        assertEquals("Snow", column(Weather.Conditions.CONTENT_URI, "condition", "cityId=2"));

        // The id 99 in the URI is not used for matching; cityId 2 in the values still selects the
        // row.
        resolver.update(ContentUris.withAppendedId(Weather.Conditions.CONTENT_ID_URI_BASE, 99), values("cityId", "2", "condition", "Fog"), null, null);
        assertEquals("Fog", column(Weather.Conditions.CONTENT_URI, "condition", "cityId=2"));

        assertEquals(1, resolver.delete(Weather.Conditions.CONTENT_URI, "cityId=2", null));
        // After the delete only the location city's conditions row (cityId 1) remains.
        assertEquals("1", column(Weather.Conditions.CONTENT_URI, "cityId", null));
    }

    @Test
    public void allCitiesAreChangedOnTheCollectionAndById() {
        Uri paris = resolver.insert(Weather.AllCities.CONTENT_URI, values("cityName", "Paris"));
        Uri rome = resolver.insert(Weather.AllCities.CONTENT_URI, values("cityName", "Roma"));
        assertEquals("Paris", column(paris, "cityName", null));
        assertEquals(1, resolver.update(rome, values("cityName", "Rome"), null, null));
        // A collection update is limited by its selection, so only Paris is renamed.
        assertEquals(1, resolver.update(Weather.AllCities.CONTENT_URI, values("cityName", "Lutetia"), "cityName=?", new String[] {"Paris"}));
        assertEquals("Lutetia,Rome", column(Weather.AllCities.CONTENT_URI, "cityName", null));
        try (Cursor c = resolver.query(Weather.AllCities.CONTENT_URI, new String[] {"cityName"}, null, null, "cityName DESC")) {
            c.moveToFirst();
            assertEquals("Rome", c.getString(0));
        }
        assertEquals(1, resolver.delete(rome, null, null));
        assertEquals(1, resolver.delete(Weather.AllCities.CONTENT_URI, "cityName=?", new String[] {"Lutetia"}));
        // An empty result after both deletes shows allcities has no default rows.
        assertEquals("", column(Weather.AllCities.CONTENT_URI, "cityName", null));
    }

    @Test
    public void settingsAreChangedBySelection() {
        assertEquals(1, resolver.update(Weather.Settings.CONTENT_URI, values("settingValue", "false"), "settingKey=?", new String[] {"degreeType"}));
        assertEquals("false", setting("degreeType"));
        resolver.insert(Weather.Settings.CONTENT_URI, values("settingKey", "theme", "settingValue", "dark"));
        assertEquals("dark", setting("theme"));
        assertEquals(1, resolver.delete(Weather.Settings.CONTENT_URI, "settingKey=?", new String[] {"theme"}));
        assertEquals("", setting("theme"));
    }

    @Test
    public void aBatchLandsWholeOrNotAtAll() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(Weather.SelectedCities.CONTENT_URI).withValues(values("cityName", "Oslo")).build());
        // The back reference sets cityId to the id in operation 0's result URI, here 2, which
        // links the new conditions row to Oslo.
        batch.add(ContentProviderOperation.newInsert(Weather.Conditions.CONTENT_URI).withValueBackReference("cityId", 0).build());
        resolver.applyBatch(AUTHORITY, batch);
        assertEquals("Current city,Oslo", column(Weather.Conditions.CONTENT_URI, "cityName", null));

        ArrayList<ContentProviderOperation> failing = new ArrayList<ContentProviderOperation>();
        failing.add(ContentProviderOperation.newInsert(Weather.SelectedCities.CONTENT_URI).withValues(values("cityName", "Bergen")).build());
        // Missing cityName makes this insert fail, and the Bergen insert before it is expected to
        // be rolled back with it.
        failing.add(ContentProviderOperation.newInsert(Weather.SelectedCities.CONTENT_URI).withValues(values("engName", "Nowhere")).build());
        assertThrows(SQLException.class, () -> resolver.applyBatch(AUTHORITY, failing));
        assertEquals("Current city,Oslo", column(Weather.SelectedCities.CONTENT_URI, "cityName", null));

        ArrayList<ContentProviderOperation> failingUpdate = new ArrayList<ContentProviderOperation>();
        failingUpdate.add(ContentProviderOperation.newInsert(Weather.SelectedCities.CONTENT_URI).withValues(values("cityName", "Bergen")).build());
        // Inside a batch, the update without cityId that only notified failure earlier is expected
        // to throw, again undoing the Bergen insert.
        failingUpdate.add(ContentProviderOperation.newUpdate(Weather.Conditions.CONTENT_URI).withValues(values("condition", "Rain")).build());
        assertThrows(RuntimeException.class, () -> resolver.applyBatch(AUTHORITY, failingUpdate));
        assertEquals("Current city,Oslo", column(Weather.SelectedCities.CONTENT_URI, "cityName", null));
    }

    @Test
    public void aVersion301DatabaseIsUpgradedTo303() {
        // Builds a version 301 file by hand, which the helper opens after the reset in
        // freshDatabase.
        File file = context.getDatabasePath("weather.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE allcities(_id INTEGER PRIMARY KEY, cityName TEXT NOT NULL, engName TEXT)");
        old.execSQL("CREATE TABLE selectedcities(_id INTEGER PRIMARY KEY, cityName TEXT NOT NULL, engName TEXT, isAuto BOOLEAN)");
        old.execSQL("CREATE TABLE conditions(_id INTEGER PRIMARY KEY, cityId INTEGER, dayIndex TEXT, condition TEXT,"
                + " currentDegree TEXT, lowDegree TEXT, highDegree TEXT, imgIcon TEXT, windCondition TEXT,"
                + " updateTime TEXT, weatherURL TEXT)");
        old.execSQL("CREATE TABLE settings(settingKey TEXT NOT NULL, settingValue TEXT)");
        old.execSQL("CREATE VIEW view_weather AS SELECT selectedcities._id AS _id, cityName, cityId, condition"
                + " FROM selectedcities JOIN conditions ON selectedcities._id=conditions.cityId");
        // One city and one conditions row are written so the upgrade can be shown to keep existing
        // data.
        old.execSQL("INSERT INTO selectedcities VALUES (1, 'Current city', 'Current city', 1)");
        old.execSQL("INSERT INTO conditions (cityId, weatherURL) VALUES (1, 'forecast-1')");
        old.setVersion(301);
        old.close();

        // The upgrade is expected to add the isnotRefreshall setting as "false" and keep the
        // weatherURL value.
        assertEquals("false", setting("isnotRefreshall"));
        assertEquals("forecast-1", column(Weather.Conditions.CONTENT_URI, "weatherURL", null));
        assertEquals(303, database().getVersion());
    }

    /**
     * The parser has to turn &amp; into "&", as the expected "Bern & Co" shows.
     */
    private static final String TWO_CITIES =
            "<city><city-name>Kyiv</city-name><city-english-name>Kyiv</city-english-name></city>"
            + "<city><city-name>Bern &amp; Co</city-name><city-english-name>Bern</city-english-name></city>";

    /**
     * Sets the validity flag and settings XML under the names the provider reads through
     * Resources.getValue; names not set here throw NotFoundException.
     */
    private void device(String valid, String settingsXml) {
        ShadowCdaResources.setValue("@FIHCDA@isCDAValid", valid);
        ShadowCdaResources.setValue("@FIHCDA@getWEATHERSettings", settingsXml);
    }

    @Test
    public void deviceCitiesFollowTheLocationCity() {
        // With support-location true the location city keeps _id 1, and the two device cities
        // follow as 2 and 3, each with a conditions row and a place in citySequence.
        device("true", "<weather><support-location>true</support-location>" + TWO_CITIES + "</weather>");
        assertEquals("Current city,Kyiv,Bern & Co", column(Weather.SelectedCities.CONTENT_URI, "cityName", null));
        assertEquals("1,2,3", column(Weather.Conditions.CONTENT_URI, "cityId", null));
        assertEquals("1,2,3", setting("citySequence"));
    }

    @Test
    public void deviceCitiesWithoutLocationLeaveOutACityWithoutEnglishName() {
        // Without support-location there is no location city; Nameless has no city-english-name
        // and is left out, so only ids 2 and 3 appear.
        device("true", "<weather>" + TWO_CITIES + "<city><city-name>Nameless</city-name></city></weather>");
        assertEquals("Kyiv,Bern", column(Weather.SelectedCities.CONTENT_URI, "engName", null));
        assertEquals("2,3", column(Weather.Conditions.CONTENT_URI, "cityId", null));
        assertEquals("2,3", setting("citySequence"));
    }

    @Test
    public void anInvalidDeviceValueGivesTheLocationCityAlone() {
        // A validity value of "false" makes the XML ignored, leaving the defaults: only the
        // location city.
        device("false", "<weather>" + TWO_CITIES + "</weather>");
        assertEquals("1", column(Weather.Conditions.CONTENT_URI, "cityId", null));
        assertEquals("1", setting("citySequence"));
    }
}
