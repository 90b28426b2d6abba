/*
 * The app's persistent settings as typed SharedPreference constants, all in the one PreferenceFile
 * named vending_preferences. Building the constants opens nothing, so the class can load before
 * PreferenceFile.init; every get, put, exists and remove opens the file through the Context that
 * init stored, so init has to run first. While a key is unstored, get() gives the default written
 * here, and put(null) or remove() brings that default back.
 */
package com.market.market11.util;

import com.market.market11.util.PreferenceFile.SharedPreference;

/**
 * The app's own preferences, kept on the device.
 */
public class VendingPreferences {

    /**
     * Shared by every constant below, so they all read and write the same file.
     */
    private static final PreferenceFile sMainPrefs = new PreferenceFile("vending_preferences");

    /**
     * A null default means get() gives null until a value is put.
     */
    public static final SharedPreference<String> LAST_BUILD_FINGERPRINT =
            sMainPrefs.value("last_build_fingerprint", (String) null);
    /**
     * The default is a Long literal, so T is Long. put then stores the value with putLong, and
     * get() hands back what was stored.
     */
    public static final SharedPreference<Long> LAST_PENDING_DOWNLOAD_KICK =
            sMainPrefs.value("last_pending_download_kick", 0L);
    public static final SharedPreference<Long> LAST_SYNC_TIME =
            sMainPrefs.value("last_sync_time", 0L);
    public static final SharedPreference<String> DIRECT_DOWNLOAD_KEY =
            sMainPrefs.value("direct_download_key", (String) null);
    public static final SharedPreference<Long> MARKET_ALARM_START_TIME =
            sMainPrefs.value("market_alarm_start_time", 0L);
    public static final SharedPreference<Long> MARKET_ALARM_TIMEOUT =
            sMainPrefs.value("market_alarm_timeout", 0L);
    /** -1 shows all content. */
    public static final SharedPreference<Integer> CONTENT_RATING =
            sMainPrefs.value("content_rating", -1);
    /**
     * Defaults to true, so a key that was never stored or was removed reads as enabled.
     */
    public static final SharedPreference<Boolean> NOTIFY_UPDATES =
            sMainPrefs.value("notify_updates", true);
    public static final SharedPreference<String> PIN_CODE =
            sMainPrefs.value("pin_code", (String) null);
    public static final SharedPreference<Boolean> SEND_CONTENT_RATING =
            sMainPrefs.value("send_content_rating", false);
    public static final SharedPreference<String> TOS_VERSION =
            sMainPrefs.value("tos_version", (String) null);
    public static final SharedPreference<Long> LAST_HEARTBEAT_TIMESTAMP =
            sMainPrefs.value("last_heartbeat_timestamp", 0L);
    public static final SharedPreference<String> BILLING_PARAMS =
            sMainPrefs.value("billing_params", (String) null);
    public static final SharedPreference<Integer> BILLING_PARAMS_VERSION =
            sMainPrefs.value("billing_params_version", 0);
    public static final SharedPreference<Long> LAST_TICKLE_ID =
            sMainPrefs.value("last_tickle_id", 0L);
    /** -1 matches no version, so the first run counts as an upgrade. */
    public static final SharedPreference<Integer> RECONCILED_VERSION =
            sMainPrefs.value("reconciled_version", -1);
    /**
     * The default is -1; after the first put(), get() gives the stored value instead.
     */
    public static final SharedPreference<Integer> DEVICE_CONFIGURATION_HASH =
            sMainPrefs.value("device_configuration_hash", -1);
    public static final SharedPreference<Boolean> DB_SYNC_REQUIRED =
            sMainPrefs.value("db_sync_required", false);
    /**
     * Unlike DEVICE_CONFIGURATION_HASH, this hash defaults to 0, not -1.
     */
    public static final SharedPreference<Integer> LAST_CHECKIN_HASH =
            sMainPrefs.value("last_checkin_hash", 0);
    public static final SharedPreference<Boolean> CHECKIN_NEEDED =
            sMainPrefs.value("checkin_needed", false);
    public static final SharedPreference<Integer> LAST_SYSTEM_APPS_HASH =
            sMainPrefs.value("last_system_apps_hash", 0);
    public static final SharedPreference<Long> LAST_UPDATE_CHECK_TIME =
            sMainPrefs.value("last_update_check_time", 0L);

    /**
     * Gives the whole file, for example for dump(), which lists only the stored keys, sorted by
     * key.
     */
    public static PreferenceFile getMainPrefs() {
        return sMainPrefs;
    }
}
