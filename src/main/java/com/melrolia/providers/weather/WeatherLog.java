package com.melrolia.providers.weather;

import android.util.Log;

/*
 * Prints log both in debug mode and release mode, always under one fixed tag.
 */
public class WeatherLog {
    /**
     * Every message uses this tag; the tag argument passed to each method is ignored.
     */
    static final String TAG = "FihWeatherProvider";

    /**
     * Logs in all builds, with no debug check.
     */
    public static void d(String tag, String text) {
    	Log.d(TAG, text);
    }

    public static void v(String tag, String text) {
    	Log.v(TAG, text);
    }

    public static void i(String tag, String text) {
    	Log.i(TAG, text);
    }

    public static void e(String tag, String text) {
    	Log.e(TAG, text);
    }
}
