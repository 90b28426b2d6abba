package com.market.market11.util;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.gsf.Gservices;

/**
 * A setting that the server side can change, by key, with the default that applies while it is
 * not set. The value is read on every get(), so a change takes effect without a restart.
 */
public abstract class GservicesValue<T> {

    /**
     * Shared by all values. get() before init() passes a null resolver.
     */
    private static ContentResolver sResolver;

    private final String mKey;
    private final T mDefaultValue;

    /**
     * Gives every value the Context whose settings it reads.
     */
    public static void init(Context context) {
        sResolver = context.getContentResolver();
    }

    protected GservicesValue(String key, T defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    /** The setting's value from its text. */
    protected abstract T parse(String value);

    /**
     * The current value, or the default when it is not set or can't be read.
     */
    public T get() {
        // A null default tells an unset key apart from one set to any text.
        String value = Gservices.getString(sResolver, mKey, null);
        if (value == null) {
            return mDefaultValue;
        }
        try {
            return parse(value);
        } catch (NumberFormatException e) {
            return mDefaultValue;
        }
    }

    public static GservicesValue<Boolean> value(String key, Boolean defaultValue) {
        return new GservicesValue<Boolean>(key, defaultValue) {
            @Override
            protected Boolean parse(String value) {
                // "1" or "true" in any case gives true. Anything else, such as "0" or "yes", gives
                // false rather than the default.
                return "1".equals(value) || Boolean.parseBoolean(value);
            }
        };
    }

    public static GservicesValue<Long> value(String key, Long defaultValue) {
        return new GservicesValue<Long>(key, defaultValue) {
            @Override
            protected Long parse(String value) {
                // Trimmed first, so " 42 " reads as 42.
                return Long.valueOf(value.trim());
            }
        };
    }

    public static GservicesValue<Integer> value(String key, Integer defaultValue) {
        return new GservicesValue<Integer>(key, defaultValue) {
            @Override
            protected Integer parse(String value) {
                return Integer.valueOf(value.trim());
            }
        };
    }

    public static GservicesValue<String> value(String key, String defaultValue) {
        return new GservicesValue<String>(key, defaultValue) {
            @Override
            protected String parse(String value) {
                // Returned as is, without trimming.
                return value;
            }
        };
    }
}
