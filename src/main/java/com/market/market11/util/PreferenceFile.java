package com.market.market11.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * One file of the app's shared preferences, with typed preferences that know their defaults.
 * The preferences are static, so the file gets its Context from {@link #init}, which the
 * application calls when it starts.
 */
public class PreferenceFile {

    /**
     * Stays null until init runs, so any open() before then throws NullPointerException.
     */
    private static Context sContext;

    private final String mName;

    /**
     * Gives every preference file the Context it opens its preferences with.
     */
    public static void init(Context context) {
        sContext = context;
    }

    public PreferenceFile(String name) {
        mName = name;
    }

    private SharedPreferences open() {
        return sContext.getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    /**
     * A preference of this file.
     *
     * @param key the preference's key
     * @param defaultValue the value that get() gives while nothing is stored
     */
    public <T> SharedPreference<T> value(String key, T defaultValue) {
        return new SharedPreference<T>(this, key, defaultValue);
    }

    /**
     * Every stored preference of the file, a "key = value" line each.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the lines by key, so two dumps of the same values match
        // line for line.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(open().getAll()).entrySet()) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    /**
     * One typed preference: a Long, Integer, Boolean or String value.
     */
    public static class SharedPreference<T> {

        private final PreferenceFile mFile;
        private final String mKey;
        private final T mDefaultValue;

        SharedPreference(PreferenceFile file, String key, T defaultValue) {
            mFile = file;
            mKey = key;
            mDefaultValue = defaultValue;
        }

        /**
         * The stored value, or the default when none is stored. A Boolean is one of the two
         * canonical instances.
         */
        @SuppressWarnings("unchecked")
        public T get() {
            // Reading through getAll rather than a typed getter returns whatever type was stored.
            // The unchecked cast cannot fail here, so a type mismatch surfaces only where the
            // caller uses the value.
            Object value = mFile.open().getAll().get(mKey);
            if (value == null) {
                return mDefaultValue;
            }
            // Boolean.valueOf yields Boolean.TRUE or Boolean.FALSE, so an == test against them
            // holds.
            return (T) (value instanceof Boolean ? Boolean.valueOf((Boolean) value) : value);
        }

        /**
         * Stores the value; null removes it.
         */
        public void put(T value) {
            SharedPreferences.Editor editor = mFile.open().edit();
            if (value == null) {
                editor.remove(mKey);
            } else if (value instanceof Long) {
                editor.putLong(mKey, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(mKey, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(mKey, (Boolean) value);
            } else {
                // Any other type, a Float for one, is stored as its toString() text, so get()
                // later returns a String.
                editor.putString(mKey, value.toString());
            }
            // commit writes synchronously, before put returns.
            editor.commit();
        }

        /**
         * Whether a value is stored.
         */
        public boolean exists() {
            return mFile.open().contains(mKey);
        }

        /**
         * Removes the stored value, so get() gives the default again.
         */
        public void remove() {
            mFile.open().edit().remove(mKey).commit();
        }
    }
}
