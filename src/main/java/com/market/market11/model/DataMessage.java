/*
 * Read-only view over a protobuf: tag 1 is the category, and repeated tag 3 holds entries that
 * each getAppData call wraps in a new AppData, with index below getNumAppData().
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class DataMessage {
    private ProtoBuf mProto;

    public DataMessage(ProtoBuf proto) {
        mProto = proto;
    }

    public String getCategory() {
        return mProto.getString(1);
    }

    public int getNumAppData() {
        return mProto.getCount(3);
    }

    public AppData getAppData(int index) {
        return new AppData(mProto.getProtoBuf(3, index));
    }
}
