// Stand-in for the maker's event-log tags: writes the event to the device's event log.
package com.android.common;

import android.util.EventLog;

public final class GoogleLogTags {

    /** The event-log tag of a database reconstruction. */
    public static final int VENDING_RECONSTRUCT = 202901;

    private GoogleLogTags() {
    }

    /** Logs a reconstruction of the local database with the number of changes it made. */
    public static void writeVendingReconstruct(int changes) {
        EventLog.writeEvent(VENDING_RECONSTRUCT, changes);
    }
}
