package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for RestoreApplicationsResponse. Contains a list of assets
 * the user should restore. Field numbers are defined by
 * ApiDefs.proto,RestoreApplicationsResponse.
 */
public class RestoreApplicationsResponse extends BaseResponse {

    public RestoreApplicationsResponse() {
        super(ApiDefsMessageTypes.RESTORE_APPLICATIONS_RESPONSE_PROTO, 23);
    }

    public int getAssetCount() {
        // Returns 0 when there is no proto, but getAssetAt does not guard against that case.
        return mResponseProto == null ? 0 : mResponseProto.getCount(1);
    }

    public ProtoBuf getAssetAt(int i) {
        // Returns the raw proto at index i of repeated field 1.
        return mResponseProto.getProtoBuf(1, i);
    }

}
