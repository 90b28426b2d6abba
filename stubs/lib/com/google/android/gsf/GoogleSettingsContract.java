// Stand-in for the device's partner settings: kept in the same store as the Gservices
// stand-in (Java system properties named `gservices.<key>`).
package com.google.android.gsf;

import android.content.ContentResolver;

public final class GoogleSettingsContract {

    private GoogleSettingsContract() {
    }

    /** Partner settings, by key. */
    public static final class Partner {

        private Partner() {
        }

        /** The value of a setting, or null when it is not set. */
        public static String getString(ContentResolver resolver, String key) {
            return getString(resolver, key, null);
        }

        /** The value of a setting, or the default when it is not set. */
        public static String getString(ContentResolver resolver, String key, String defValue) {
            return Gservices.getString(resolver, key, defValue);
        }

        /** Stores a setting; a null value clears it. */
        public static boolean putString(ContentResolver resolver, String key, String value) {
            if (value == null) {
                System.clearProperty(Gservices.PROPERTY_PREFIX + key);
            } else {
                System.setProperty(Gservices.PROPERTY_PREFIX + key, value);
            }
            return true;
        }
    }
}
