package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for ReconstructDatabaseContainer. References an array of
 * AssetIdentifiers locally owned or previously owned by the user. Field numbers
 * are defined by ApiDefs.proto,ReconstructDatabaseContainer.
 */
public class ReconstructDatabaseResponse extends BaseResponse {

    public ReconstructDatabaseResponse() {
        super(ApiDefsMessageTypes.RECONSTRUCT_DATABASE_RESPONSE_PROTO, 35);
    }

    public int getNumAssets() {
        // The asset identifiers live in repeated field 1.
        return mResponseProto.getCount(1);
    }

    public AssetIdentifier getAssetIdentifier(int index) {
        // The index must be within 0 to getNumAssets() minus 1, and this code does no range check.
        ProtoBuf proto = mResponseProto.getProtoBuf(1, index);
        return new AssetIdentifier(proto);
    }
}
