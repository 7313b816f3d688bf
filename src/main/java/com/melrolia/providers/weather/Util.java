/*
 * Offers two helpers: one builds a comma-separated stamp of the current local time, and the other
 * checks whether the device has a geocoder backend.
 */
package com.melrolia.providers.weather;

import android.content.Context;
import android.location.Geocoder;

import java.util.Calendar;

public class Util
{
	public static String getUpdatedTime(){
    	Calendar calendar = Calendar.getInstance();
    	int month = calendar.getTime().getMonth() + 1;
    	int year = calendar.getTime().getYear() + 1900;
    	// The order is year, month from 1 to 12, day of month, day of week with 0 as Sunday, hour
    	// from 0 to 23, then minute, with no zero padding.
    	return year + ","
    			+ month + ","
    			+ calendar.getTime().getDate() + ","
    			+ calendar.getTime().getDay() + ","
    			+ calendar.getTime().getHours() + ","
    			+ calendar.getTime().getMinutes();
    }
	public static boolean isHasGMS(Context cxt) {
        Geocoder mGeocoder = new Geocoder(cxt);
        // The result depends on Geocoder.isPresent(), which reports whether a geocoding
        // implementation exists on the device.
        return mGeocoder != null&&Geocoder.isPresent();
    }
}
