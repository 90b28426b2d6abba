// Stand-in for the device's Gservices settings store: a setting `<key>` is read from the Java
// system property `gservices.<key>`, so a run or a test can set it.
package com.google.android.gsf;

import android.content.ContentResolver;

import java.util.HashMap;
import java.util.Map;

public final class Gservices {

    /** The prefix of the system properties that hold the settings. */
    public static final String PROPERTY_PREFIX = "gservices.";

    private Gservices() {
    }

    /** The value of a setting, or the default when it is not set. */
    public static String getString(ContentResolver resolver, String key, String defValue) {
        return System.getProperty(PROPERTY_PREFIX + key, defValue);
    }

    /** Every setting whose key starts with the prefix, by key; never null. */
    public static Map<String, String> getStringsByPrefix(ContentResolver resolver, String prefix) {
        Map<String, String> values = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX + prefix)) {
                values.put(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
            }
        }
        return values;
    }
}
