/*
 * Collects the content URIs for the weather authority, grouped by table in nested classes that
 * cannot be instantiated. Each nested class implements BaseColumns, so it also carries the
 * standard _ID and _COUNT column names. Every URI is a fixed constant parsed once when its class
 * loads.
 */
package com.melrolia.providers.weather;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract constants for the com.melrolia.providers.weather authority; AccuDatabaseProvider uses the
 * separate com.melrolia.providers.accu authority and is not covered here.
 */
public class Weather {

    /**
     * Apart from the table URIs, the two update-result URIs are separate paths directly under the
     * authority, not beneath /conditions.
     */
    public static final class Conditions implements BaseColumns {
        private Conditions() {
            // Cannot instantiate Conditions
        }

        public static final Uri CONTENT_URI = Uri.parse(
                "content://com.melrolia.providers.weather/conditions");

        public static final Uri CONDITION_URI_UPDATE_FAIL = Uri.parse(
                "content://com.melrolia.providers.weather/weather_update_fail");

        public static final Uri CONDITION_URI_UPDATE_SUCCESS = Uri.parse(
                "content://com.melrolia.providers.weather/weather_update_success");

        /**
         * A row id appended after the trailing slash forms a single-row URI, such as conditions/5
         * for row 5.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
                "content://com.melrolia.providers.weather/conditions/");

        /**
         * Uses '#', the UriMatcher wildcard for a numeric path segment, so that patterns match
         * single-row URIs.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
                "content://com.melrolia.providers.weather/conditions//#");

    }

    /**
     * Besides the table URIs, this class has two change URIs at the root of the authority, one for
     * city order and one for degree type.
     */
    public static final class Settings implements BaseColumns {
        private Settings() {
            // Cannot instantiate Settings
        }

        public static final Uri CONTENT_URI = Uri.parse(
                "content://com.melrolia.providers.weather/settings");

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
                "content://com.melrolia.providers.weather/settings/");

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
                "content://com.melrolia.providers.weather/settings//#");

        public static final Uri CITYSEQUENCY_CHANGED_URI = Uri.parse(
                "content://com.melrolia.providers.weather/citysequency_changed");

        public static final Uri DEGREETYPE_CHANGED_URI = Uri.parse(
                "content://com.melrolia.providers.weather/degreetype_changed");

    }

    /**
     * Follows the same table, row-base and row-pattern layout as Conditions, under selectedcities.
     */
    public static final class SelectedCities implements BaseColumns {
        private SelectedCities() {
            // Cannot instantiate SelectedCities
        }

        public static final Uri CONTENT_URI = Uri.parse(
                "content://com.melrolia.providers.weather/selectedcities");

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
                "content://com.melrolia.providers.weather/selectedcities/");

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
                "content://com.melrolia.providers.weather/selectedcities//#");

    }

    /**
     * Follows the same table, row-base and row-pattern layout as Conditions, under allcities.
     */
    public static final class AllCities implements BaseColumns {
        private AllCities() {
            // Cannot instantiate AllCities
        }

        public static final Uri CONTENT_URI = Uri.parse(
                "content://com.melrolia.providers.weather/allcities");

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(
                "content://com.melrolia.providers.weather/allcities/");

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(
                "content://com.melrolia.providers.weather/allcities//#");

    }
}
