/*
 * Requests the subcategories for one asset type and lets the response be cached under a key built
 * from that type.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

public class GetSubCategoriesRequest extends BaseRequest implements Cacheable {

    public GetSubCategoriesRequest() {
        super(14);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_SUB_CATEGORIES_REQUEST_PROTO);
    }

    /**
     * Wraps an existing request buffer, so an instance can be rebuilt from one that was already
     * filled.
     */
    public GetSubCategoriesRequest(ProtoBuf requestProto) {
        super(14);
        mRequestProto = requestProto;
    }

    /**
     * Returns this request's asset type.
     */
    public Asset.AssetType getAssetType() {
        // The asset type is read back from int field 1 of the buffer.
        return Asset.AssetType.valueOf(mRequestProto.getInt(1));
    }

    @Override
    public String getCacheKey() {
        // The key depends only on the asset type, so all requests for one type share a cache
        // entry.
        return "GSCR_" + getAssetType().name();
    }

    @Override
    public boolean isHighPriority() {
        return false;
    }

    @Override
    public boolean storeInMemory() {
        return true;
    }
}
