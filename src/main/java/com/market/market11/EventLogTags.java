package com.market.market11;

import android.util.EventLog;

/**
 * The app's event-log tags, and writers for them.
 */
public class EventLogTags {

    /** How long an action took: label, milliseconds. */
    public static final int MARKET_ACTION_ELAPSED = 202001;

    /** How long an action took and how many bytes it read: label, milliseconds, bytes. */
    public static final int MARKET_ACTION_ELAPSED_BYTES = 202002;

    /**
     * Written as label then milliseconds, the order readers of this tag expect.
     */
    public static void writeMarketActionElapsed(String eventLabel, int elapsedMs) {
        EventLog.writeEvent(MARKET_ACTION_ELAPSED, eventLabel, elapsedMs);
    }

    /**
     * Written as label, milliseconds, bytes, the order readers of this tag expect.
     */
    public static void writeMarketActionElapsedBytes(String eventLabel, int elapsedMs, int bytes) {
        EventLog.writeEvent(MARKET_ACTION_ELAPSED_BYTES, eventLabel, elapsedMs, bytes);
    }
}
