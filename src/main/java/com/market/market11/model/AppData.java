/*
 * Read-only view of an app data message: the key comes from string field 1 and the value from
 * field 2 of the proto passed in, which is kept by reference.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Key/value pair wrapping an app data proto message
 */
public class AppData {
    
    private ProtoBuf mProto;
    
    public AppData(ProtoBuf appDataProto) {
        mProto = appDataProto;
    }
    
    public String getKey() {
        return mProto.getString(1);
    }
    
    public String getValue() {
        return mProto.getString(2);
    }
    
}
