package com.market.market11.util;

import android.content.Context;

import com.market.market11.compat.VendingGservicesKeys;

/**
 * Handles checking for and tracking the last time that a particular request was sent to the server.
 */
public class RequestIntervalUtil {

    /** A type of request that has an associated interval between re-sends. */
    public static enum IntervalType {

        /**
         * Types built with a null preference have no stored timestamp: reads return 0 and updates
         * are ignored, so their interval always counts as passed.
         */
        DOWNLOADING_KICK(null, VendingGservicesKeys.VENDING_DOWNLOADING_KICK_TIMEOUT_MS),
        PENDING_DOWNLOADS_KICK(VendingPreferences.LAST_PENDING_DOWNLOAD_KICK,
                VendingGservicesKeys.VENDING_PENDING_DOWNLOAD_RESEND_FREQUENCY_MS),
        PROMO_REFRESH(null, VendingGservicesKeys.VENDING_PROMO_REFRESH_FREQUENCY_MS),
        PROVISIONING_REFRESH(null,
                VendingGservicesKeys.VENDING_CARRIER_PROVISIONING_REFRESH_FREQUENCY_MS),
        ;

        private final GservicesValue<Long> mGservicesKey;
        private final PreferenceFile.SharedPreference<Long> mPreference;

        /**
         * The preference comes first but is stored second; the fields are unrelated, so order does
         * not matter.
         */
        private IntervalType(PreferenceFile.SharedPreference<Long> preference,
                GservicesValue<Long> gservicesKey) {
            mPreference = preference;
            mGservicesKey = gservicesKey;
        }

        public GservicesValue<Long> getGservicesKey() {
            return mGservicesKey;
        }

        /**
         * Get the last time a request of this type was made.
         *
         * @return The last time a request of this type was made (unix millis), or 0 if no request
         *         for this type has been recorded.
         */
        public long getLastRequestTimestamp() {
            // 0 as the last time means any positive interval has already passed.
            return mPreference == null ? 0 : mPreference.get();
        }

        /**
         * Update the last time a request of this type was made.
         */
        public void updateLastRequestTimestamp() {
            if (mPreference != null) {
                mPreference.put(System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns whether or not the interval specified by the type has passed. Doesn't modify
     * stored state.
     *
     * @param context              The application context.
     * @param requestType          The unique identifier of the type of request.
     * @param lastRequestTimestamp The timestamp of the last request (unix millis).
     */
    public static boolean intervalPassed(Context context, IntervalType requestType,
            long lastRequestTimestamp) {
        long timeSinceLastRequest = System.currentTimeMillis() - lastRequestTimestamp;
        // Uses >=, so an interval of 0 always passes; a clock set backwards gives a negative gap
        // and the interval does not pass until it catches up.
        return timeSinceLastRequest >= requestType.getGservicesKey().get();
    }

    /**
     * Returns whether or not the interval specified by the type has passed since the last
     * invocation of setLastRequestTimestamp.
     *
     * @param context     The application context.
     * @param requestType The unique identifier of the type of request.
     */
    public static boolean intervalPassed(Context context, IntervalType requestType) {
        long lastRequestTimestamp = requestType.getLastRequestTimestamp();
        // Pass an explicit timestamp to the three-argument form when the time is tracked elsewhere
        // than the type's preference.
        return intervalPassed(context, requestType, lastRequestTimestamp);
    }

    /**
     * Sets the timestamp for the last request of this type to be the current time.
     *
     * @param requestType The unique identifier of the type of request.
     */
    public static void setLastRequestTimestamp(IntervalType requestType) {
        requestType.updateLastRequestTimestamp();
    }

    /**
     * Returns the background request interval for the specified type.
     *
     * @param requestType The unique identifier of a request type.
     * @return            The amount of time in milliseconds expected between two requests of the
     *                    specified type.
     */
    public static long getRequestIntervalMs(IntervalType requestType) {
        // Reads the current server value on each call, so changes take effect without restart.
        return requestType.getGservicesKey().get();
    }
}
