/*
 * Holds per-request options. Currently only an If-None-Match tag in field 1, which callers attach
 * through getProtoBuf.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Wrapper for the RequestsSpecificProperties proto.
 */
public class RequestSpecificProperties {
    private ProtoBuf mRequestSpecificPropertiesProto;

    public RequestSpecificProperties() {
        mRequestSpecificPropertiesProto = new ProtoBuf(ApiDefsMessageTypes.REQUEST_SPECIFIC_PROPERTIES_PROTO);
    }

    /**
     * Overwrites any tag set before, since field 1 holds a single string.
     */
    public void setIfNoneMatch(String ifNoneMatch) {
        mRequestSpecificPropertiesProto.setString(1, ifNoneMatch);
    }

    public ProtoBuf getProtoBuf() {
        return mRequestSpecificPropertiesProto;
    }
}
