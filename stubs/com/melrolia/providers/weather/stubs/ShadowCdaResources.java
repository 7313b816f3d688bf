/*
 * Stand-in for the device firmware's CDA values, which stock Android and Robolectric lack: a
 * Robolectric shadow of Resources that answers getValue(String, ...) with the string a test has set
 * for that name, and throws Resources.NotFoundException for any other name, as the real lookup does.
 * Not part of the app; every other Resources call behaves as in ShadowResources.
 */
package com.melrolia.providers.weather.stubs;

import android.content.res.Resources;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

@Implements(Resources.class)
public class ShadowCdaResources extends ShadowResources {
    private static final Map<String, String> sValues = new HashMap<String, String>();

    public static void setValue(String name, String value) {
        sValues.put(name, value);
    }

    public static void clear() {
        sValues.clear();
    }

    /**
     * resolveRefs is ignored here; Android's Resources resolves references when it is true.
     */
    @Implementation
    protected void getValue(String name, TypedValue outValue, boolean resolveRefs) {
        String value = sValues.get(name);
        if (value == null) {
            throw new Resources.NotFoundException("String resource name " + name);
        }
        outValue.type = TypedValue.TYPE_STRING;
        outValue.string = value;
    }
}
