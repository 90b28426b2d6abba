package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for Request,ReconstructDatabaseRequest. Request used to
 * inquire owned asset details. Field numbers are defined by
 * ApiDefs.proto,ReconstructDatabaseRequest.
 */
public class ReconstructDatabaseRequest extends BaseRequest {

    public ReconstructDatabaseRequest() {
        // The request number passed to BaseRequest.
        super(36);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.RECONSTRUCT_DATABASE_REQUEST_PROTO);
    }

    public void setRetrieveFullHistory(boolean retrieveFullHistory) {
        // Field 1 controls whether the full ownership history is requested.
        mRequestProto.setBool(1, retrieveFullHistory);
    }
}
