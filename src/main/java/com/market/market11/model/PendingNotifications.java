package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * A simple client-side holder for pending notification.
 */
public class PendingNotifications {

    private ProtoBuf mProto;
    public PendingNotifications(ProtoBuf proto) {
        mProto = proto;
    }

    public int getNumNotifications() {
        return mProto.getCount(1);
    }

    public DataMessage getNotification(int idx) {
        return new DataMessage(mProto.getProtoBuf(1, idx));
    }

    /**
     * @return true if the next check millis field is present in the response, false otherwise.
     */
    public boolean hasNextCheckMillis() {
        return mProto.has(2);
    }

    /**
     * @return The number of milliseconds after which another notification request should be issued, or -1 if not
     *         specified in the response.
     */
    public long getNextCheckMillis() {
        // -1 marks an absent field, so a real value of -1 cannot be told apart without
        // hasNextCheckMillis().
        return !mProto.has(2) ? -1L : mProto.getLong(2);
    }

}
