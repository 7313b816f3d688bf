/*
 * Creates and upgrades the weather SQLite database, and fills it with default rows when the
 * database is first created. A single shared instance comes from getInstance, which also stores
 * the latest Context in a static field that the creation steps read. On creation, onCreate builds
 * the city, condition and settings tables plus a joined view. It then seeds cities from an XML
 * string read from app resources, and falls back to one automatic "Current city" row when that
 * string is absent, blank or unparsable. Each seeded city gets a matching conditions row, and its
 * id is appended to the comma-separated citySequence setting.
 */
package com.melrolia.providers.weather;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.TypedValue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WeatherSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Shared instance, created lazily under the class lock in getInstance; later calls reuse it,
     * so the constructor only ever sees the context from the first call.
     */
    private static WeatherSQLiteHelper sSingleton = null;
    /**
     * Overwritten on every getInstance call and read by onCreate, createSettingsTable and
     * getDefaultUpdateFrequency. The constructor is private, so any instance comes from
     * getInstance, which sets this field before returning.
     */
    private static Context sContext;
    private String defaultUpdateFrequency = "1";
    
    private WeatherSQLiteHelper(Context context) {
        // Version 303 must match the newest step in onUpgrade; raising it needs a new upgrade step
        // there and matching changes to the create methods, so that fresh and upgraded databases
        // stay alike.
        super(context, "weather.db", null, 303);
        WeatherLog.d("WeatherProvider", "WeatherSQLiteHelper");
    }
    
    public synchronized static WeatherSQLiteHelper getInstance(Context context){
        WeatherLog.d("WeatherProvider", "getInstance");
        if(sSingleton == null){
            sSingleton = new WeatherSQLiteHelper(context);
        }
        WeatherLog.d("WeatherProvider", "getInstance1");
        // Replaced even when the instance already exists, so the creation code sees whichever
        // context the latest caller passed.
        sContext = context;
        return sSingleton;
    }

    /**
     * createWeatherView selects from selectedcities and conditions, so it has to run after both
     * tables exist. createSettingsTable inserts its default rows here, before
     * addDefaultCityFromCDA adds citySequence.
     */
    private void bootstrapDB(SQLiteDatabase db) {
        WeatherLog.d("WeatherProvider", "bootstrapDB");
        createAllCityTables(db);
        createSelectedCityTables(db);
        createConditionTable(db);
        createSettingsTable(db);
        createWeatherView(db);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        WeatherLog.d("WeatherProvider", "WeatherSQLiteHelper  onCreate");
        // The tables must exist before the default rows go in. sContext is the context from the
        // most recent getInstance call.
        bootstrapDB(db);
        addDefaultCityFromCDA(sContext, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WeatherLog.d("WeatherProvider", "Upgrade version from " + oldVersion + " to " + newVersion);
        // Steps run in sequence: a database at 301 runs the 302 step, bumps oldVersion, then runs
        // the 303 step as well; a database at 302 runs only the 303 step. Any other old version
        // matches neither branch, and nothing changes.
        try {
            if (oldVersion == 301) {
                upgradeToVersion302(db);
                ++oldVersion;
            }
            if (oldVersion == 302) {
                upgradeToVersion303(db);
                ++oldVersion;
            }
        } catch (SQLException e) {
            WeatherLog.e("WeatherProvider",
                    "onUpgrade: SQLiteException, recreating db. " +e.getMessage());
            WeatherLog.e("WeatherProvider", "(oldVersion was " + oldVersion + ")");

        }
    }

    /**
     * settings has no unique key, so this adds a new row each time it runs. It is reached only
     * through onUpgrade from version 301; fresh databases get the same row from
     * createSettingsTable.
     */
    void upgradeToVersion302( SQLiteDatabase db ) {
        db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"isnotRefreshall\", \"false\");");
    }

    /**
     * A plain DROP VIEW throws when view_weather is missing, and onUpgrade catches that.
     * createWeatherView then rebuilds the view with its current column list.
     */
    private void upgradeToVersion303(SQLiteDatabase db) {
        db.execSQL("DROP VIEW view_weather");
        createWeatherView(db);
  }
    /**
     * Reference list of cities; nothing in this helper inserts rows into it.
     */
    private void createAllCityTables( SQLiteDatabase db ) {
        db.execSQL("CREATE TABLE allcities(_id INTEGER PRIMARY KEY ,"+
                "cityName TEXT NOT NULL,"+
                "engName TEXT ,"+
                "latitude FLOAT,"+
                "longitude FLOAT,"+
                "data1 TEXT,"+
                "data2 TEXT,"+
                "data3 TEXT"+
                ");"
                );
    }

    /**
     * Key/value store with no uniqueness constraint, so each key must be inserted only once.
     * isGpsAuto is "true" only when the package checked by isGMailAvailable is installed;
     * updateFre comes from getDefaultUpdateFrequency. Both read sContext.
     */
    private void createSettingsTable( SQLiteDatabase db ) {
            db.execSQL("CREATE TABLE settings(" +
                    "settingKey TEXT NOT NULL," +
                    "settingValue TEXT " +
                    ");"
                    );
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"degreeType\", \"true\");");
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"updateFre\", \""+getDefaultUpdateFrequency()+"\");");
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"currentPos\", \"0\");");
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"isnotRefreshall\", \"false\");");
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"isGpsAuto\", \""+(isGMailAvailable(sContext)?"true":"false")+"\");");
    }

    /**
     * The seeding code sets _id explicitly: 1 for the automatic current-city row, and 2 and up for
     * configured cities.
     */
    private void createSelectedCityTables( SQLiteDatabase db ) {

        db.execSQL("CREATE TABLE selectedcities(_id INTEGER PRIMARY KEY ,"+
                "cityName TEXT NOT NULL,"+
                "engName TEXT,"+
                "isAuto BOOLEAN"+
                ");"
                );
        // Deleting a selected city also removes its conditions rows, which keeps the two tables
        // paired for the inner join in view_weather.
        db.execSQL("CREATE TRIGGER cities_cleanup_condition DELETE ON selectedcities BEGIN DELETE FROM conditions WHERE cityId=old._id;END");
    }
    /**
     * Seeds the selected cities from XML stored in resources. It falls back to addDefaultCity when
     * the validity flag is not "true", when the XML string is blank or just "true", when there is
     * no root element, or when anything throws, including a parse error.
     */
    private void addDefaultCityFromCDA(Context ctx, SQLiteDatabase database) {
        WeatherLog.d("WeatherProvider", "addDefaultCityFromCDA");
        DocumentBuilder builder = null;
        NodeList feedList = null;
        StringReader strReader = null;
        try {
            TypedValue outValue = new TypedValue();
            Resources r = ctx.getResources();
            // resolveRefs is false, so outValue holds the raw value, and coerceToString turns it
            // into text for the comparison.
            r.getValue("@FIHCDA@isCDAValid", outValue, false);

            WeatherLog.d("WeatherProvider", "addDefaultCityFromCDA");
            if(!outValue.coerceToString().equals("true")) {
                WeatherLog.i("WeatherProvider", "CDA is not valid");
                addDefaultCity(database, true);
                return;
            }
            
            r.getValue("@FIHCDA@getWEATHERSettings", outValue, false);

            String xmlstr = outValue.coerceToString().toString();
            WeatherLog.d("WeatherProvider", "xmlstr="+xmlstr);
            if(xmlstr == null || xmlstr.trim().equals("") || xmlstr.equalsIgnoreCase("true")) {
                WeatherLog.i("WeatherProvider", "no cities in CDA ");
                addDefaultCity(database, true);
                return;
            }
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            builder = dbf.newDocumentBuilder();
            WeatherLog.d("WeatherProvider", "Element"+xmlstr);

            strReader = new StringReader(xmlstr);
            InputSource is = new InputSource(strReader);
            Document doc = builder.parse(is);

            Element root = doc.getDocumentElement();
            WeatherLog.d("WeatherProvider", "root="+(root == null));
            if(root == null) {
                addDefaultCity(database, true);
                return;
            }

            // Only the first support-location element counts, and only its first child's text.
            // "true" in any letter case turns on the automatic row with id 1.
            NodeList list = root.getElementsByTagName("support-location");
            Node node =  list.item(0);
            WeatherLog.v("WeatherProvider", "node?=null"+(node == null));
            
            // getElementsByTagName returns every descendant city element in document order, and
            // that order fixes their ids and their place in the sequence.
            feedList = root.getElementsByTagName("city");
            
            String str = null;
            // Collects the comma-separated citySequence; it already holds "1" when the automatic
            // row has been added.
            StringBuffer sb = new StringBuffer();
            boolean isSupportLocation = false;
            if (node != null && node.getFirstChild() != null) {
                str = node.getFirstChild().getNodeValue();
                WeatherLog.v("WeatherProvider", "firstChild?=null"+(node.getFirstChild() == null));
                WeatherLog.v("WeatherProvider", "is support location ="+str);
                if (str != null) {
                   isSupportLocation = str.equalsIgnoreCase("true");

                   if (isSupportLocation) {
                     database.execSQL("INSERT INTO selectedcities (_id, cityName, engName, isAuto) VALUES (\"1\", "
                          + "\"Current city\",\"Current city\", 1 );");
                     // Every selectedcities row gets a conditions row because view_weather
                     // inner-joins the two tables; a city without one would not appear in the
                     // view.
                     database.execSQL("INSERT INTO conditions (cityId, dayIndex, updateTime) VALUES (\"1\", "
                          + "\"0\",\"" + Util.getUpdatedTime() + "\");");
                     sb.append("1");
                    }
                }
             }
                // Reached whether or not location support is on, and citySequence is written on
                // both of its branches.
                insertDefaultValueToDBFromCDA(feedList, sb, database,isSupportLocation);
                return;
                
        } catch (Exception e) {
            e.printStackTrace();
            addDefaultCity(database, true);
            WeatherLog.e("WeatherProvider", e.toString());
        }finally{
            if(strReader != null){
                strReader.close();
            }
        }
    }
    
    /**
     * Inserts one selectedcities row and one conditions row for each city element that has both a
     * city-name and a city-english-name. Elements missing either are skipped but still use up an
     * id. Example: with location support on and three cities, the second lacking an English name,
     * the ids are 2 and 4 and citySequence is "1,2,4".
     */
    private void insertDefaultValueToDBFromCDA(NodeList feedList,StringBuffer sb, SQLiteDatabase db, boolean isSupportLocation){
        String tmp_cityName = null;
        String tmp_cityEngName = null;
        Element currentNode;
        Node tmp_childNode;
        int feedListLen = feedList.getLength();
        if (feedListLen != 0) {
           for (int i = 0; i < feedListLen; i++) {
               currentNode = (Element) feedList.item(i);
               tmp_cityName = null;
               tmp_cityEngName = null;
               // get the city name
               if ((currentNode.getElementsByTagName("city-name") != null)
                      && (currentNode.getElementsByTagName("city-name").item(0) != null)
                      && (currentNode.getElementsByTagName("city-name").item(0).getFirstChild() != null)) {
                 tmp_cityName = currentNode.getElementsByTagName("city-name").item(0).getFirstChild().getNodeValue();

                  // Text can be split over several sibling nodes, so the values of every sibling
                  // after the first child are appended to rebuild the full name.
                  tmp_childNode = currentNode.getElementsByTagName("city-name").item(0).getFirstChild().getNextSibling();
                  while (tmp_childNode != null) {
                    tmp_cityName = tmp_cityName + tmp_childNode.getNodeValue();
                    tmp_childNode = tmp_childNode.getNextSibling();
                  }
                 }
                 // get the city eng name
                 if ((currentNode.getElementsByTagName("city-english-name") != null)
                         && (currentNode.getElementsByTagName("city-english-name").item(0) != null)
                         && (currentNode.getElementsByTagName("city-english-name").item(0).getFirstChild() != null)) {
                        tmp_cityEngName = currentNode.getElementsByTagName("city-english-name").item(0).getFirstChild().getNodeValue();
                     tmp_childNode = currentNode.getElementsByTagName("city-english-name").item(0).getFirstChild().getNextSibling();
                   while (tmp_childNode != null) {
                     tmp_cityEngName = tmp_cityEngName + tmp_childNode.getNodeValue();
                     tmp_childNode = tmp_childNode.getNextSibling();
                     }
                    }

                     if (tmp_cityName != null && tmp_cityEngName != null) {
                         // Ids start at 2 because 1 is reserved for the automatic current-city
                         // row, whether or not that row was added.
                         int cityId = i + 2;
                       // The names go in as bound arguments, so quotes in the XML text do not
                       // break the statement.
                       db.execSQL("INSERT INTO selectedcities (_id, cityName, engName, isAuto) VALUES (?, ?, ?, 0 );",
                               new Object[] { String.valueOf(cityId), tmp_cityName, tmp_cityEngName });
                       db.execSQL("INSERT INTO conditions (cityId, dayIndex, updateTime) VALUES (\""
                               + cityId + "\", \"0\",\"2010,8,3,2,4,47\");");
                       // With location support on, sb already starts with "1", so every id needs a
                       // leading comma; without it, the first stored id must not get one.
                       if(isSupportLocation){
                           sb.append(","+ cityId);
                       }else {
                           if(sb.length() == 0){
                               sb.append(cityId);
                           }else {
                               sb.append(","+ cityId);
                           }
						   
                       }
                   }
                 }
                 WeatherLog.d("WeatherProvider", "city sequency is" + sb.toString());
                 db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"citySequence\", \"" + sb.toString() + "\");");
        }else {
            // With no city elements, citySequence is "1" if the automatic row was added and empty
            // otherwise.
            db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"citySequence\", \"" + sb.toString() + "\");");
        } 
    }
    /**
     * When the flag is true, adds the automatic "Current city" row with id 1, its conditions row
     * and citySequence "1"; otherwise it writes only an empty citySequence. Every caller in this
     * helper passes true.
     */
    private void addDefaultCity(SQLiteDatabase db, boolean isForLockscreen) {
        WeatherLog.d("WeatherProvider", "addDefaultCity");
        if (isForLockscreen){
         db.execSQL("INSERT INTO selectedcities (_id, cityName, engName, isAuto) VALUES (\"1\", "
                 + "\"Current city\",\"Current city\", 1 );");
        db.execSQL("INSERT INTO conditions (cityId, dayIndex, updateTime) VALUES (\"1\", "
                + "\"0\",\"" + Util.getUpdatedTime() + "\");");
        db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"citySequence\", \"1\");");
        } else {
          db.execSQL("INSERT INTO settings (settingKey, settingValue) VALUES (\"citySequence\", \"\");");
        }
    }
    
    private void createConditionTable( SQLiteDatabase db ) {
        db.execSQL("CREATE TABLE conditions (" +
                "_id INTEGER PRIMARY KEY ," +
                "cityId INTEGER ," +
                "dayIndex TEXT," +
                "condition TEXT," +
                "currentDegree TEXT," +
                "lowDegree TEXT," +
                "highDegree TEXT," +
                "imgIcon TEXT," +
                "windCondition TEXT," +
                "updateTime TEXT," +
                "sunrise TEXT," +
                "sunset TEXT," +
                "weatherURL TEXT" +
                ");"
                );
    }
   /**
    * Inner-joins selectedcities._id to conditions.cityId and orders by city id. Dropping first
    * with IF EXISTS lets both bootstrapDB and the 303 upgrade call this.
    */
   private static void createWeatherView( SQLiteDatabase db ) {
            db.execSQL("DROP VIEW IF EXISTS view_weather;");
        String weatherSelect = "SELECT " +
                "selectedcities._id AS _id," +
                "cityName," +
                "engName," +
                "isAuto," +
                "conditions.cityId AS cityId," +
                "windCondition," +
                "condition," +
                "currentDegree," +
                "updateTime," +
                "imgIcon," +
                "highDegree," +
                "lowDegree," +
                "weatherURL" +
                " FROM " +
                "selectedcities JOIN conditions ON " +
                "(selectedcities._id=conditions.cityId)" +
                " ORDER BY selectedcities._id";
        db.execSQL("CREATE VIEW view_weather AS "+weatherSelect);
   }
   
      /**
       * Returns true when the package manager finds the named package, and false when it throws
       * NameNotFoundException.
       */
      public static boolean isGMailAvailable(Context context) {
          boolean isAvailable = false;
          try {
              PackageInfo pk = context.getPackageManager().getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
              if(pk != null){
                  isAvailable =true;
              }
          } catch(PackageManager.NameNotFoundException e){
              isAvailable =false;
          }
       return isAvailable;
     }

      /**
       * Returns "1" on devices with GMS and "0" otherwise, and also caches the value in
       * defaultUpdateFrequency.
       */
      private String getDefaultUpdateFrequency(){
          if(Util.isHasGMS(sContext)){
              defaultUpdateFrequency = "1";
          }else {
              defaultUpdateFrequency = "0";
          }
          
          return defaultUpdateFrequency;
      }
}
