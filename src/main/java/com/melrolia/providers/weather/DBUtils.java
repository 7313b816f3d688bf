/*
 * Copies the raw database resource into the app's databases folder at most once per app version
 * name. A SharedPreferences flag keyed by that version name records a finished copy. If the flag
 * is missing but a file is already there, the file is deleted and copied again.
 * AccuDatabaseProvider calls copyDbFile before creating its helper.
 */
package com.melrolia.providers.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBUtils
{
    /**
     * Static and reassigned on every call to copyDbFile.
     */
    private static SharedPreferences sSharedPreferences;

    public static void copyDbFile(Context context)
    {
        String currentVersion = getVersionNum(context);
        // Must be the databases folder the helper opens.
        String path = context.getDatabasePath("accu_weather.db").getParent() + "/";
        String fileName = "accu_weather.db";
        sSharedPreferences = context.getSharedPreferences("accu_db_sp_name", // 配置文件的名字
                Context.MODE_PRIVATE);

        // The key is the version name, or "?" when the package lookup fails.
        boolean flag = sSharedPreferences.getBoolean(currentVersion, false);

        File file = new File(path + fileName);
        WeatherLog.d("WeatherProvider", "DBUtils copyDbFile filepath=" + file);

        // Example: after an update from version name A to B, the key for B is still false while
        // A's file exists, so the file is deleted and copied again.
        if (!flag && file.exists()) {
            file.delete();
            System.out.println("First launch but db exist,delete it...");
            WeatherLog.d("WeatherProvider", "First launch but db exist,delete it...");
        }

        // A file that exists at this point was copied under the current version name, so it is
        // kept.
        if (file.exists()) {
            WeatherLog.d("WeatherProvider", "file.exists and exit...");
        } else {
            System.out.println("copy database file...");
            WeatherLog.d("WeatherProvider", "copy database file...");
            try {
                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdir creates only the last folder, so the parent folders must already
                    // exist.
                    dir.mkdir();
                }

                InputStream is = context.getResources().openRawResource(
                        R.raw.accu_weather);
                FileOutputStream fos = new FileOutputStream(file);
                // Reads in chunks of 800 KB until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024 * 800];
                int count = 0;

                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();

                // The flag is set only after the whole stream has been written and both streams
                // are closed.
                sSharedPreferences.edit().putBoolean(currentVersion, true)
                        .commit();

            } catch (Exception e) {
                System.out.println("copy database file occur crash...");
                WeatherLog.d("WeatherProvider", "copy database file occur crash...");
                // Stores false, so if a partly written file was left behind, the next call deletes
                // it and copies again.
                sSharedPreferences.edit().putBoolean(currentVersion, false)
                        .commit();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the package's versionName, or "?" if the package lookup throws
     * NameNotFoundException.
     */
    private static String getVersionNum(Context context) {

        String versionName = "?";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packinfo = pm.getPackageInfo(context.getPackageName(),
                    0);
            System.out.println("package name-->" + context.getPackageName());
            WeatherLog.d("WeatherProvider", "package name-->" + context.getPackageName());
            versionName = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

}
