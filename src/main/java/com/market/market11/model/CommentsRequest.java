/*
 * Builds a paged comments request for one asset and gives it a cache key. Setters write straight
 * into the request proto, and getCacheKey reads back the same fields, so requests with equal
 * settings share a key; results go in memory at normal priority.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

public class CommentsRequest extends BaseRequest implements Cacheable {

    public CommentsRequest() {
        super(5);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.COMMENTS_REQUEST_PROTO);
    }

    /**
     * Adopts the given proto directly, with no type check.
     */
    public CommentsRequest(ProtoBuf requestProto) {
        super(5);
        mRequestProto = requestProto;
    }

    public long getStartIndex() {
        return mRequestProto.getLong(2);
    }

    public void setStartIndex(long startIndex) {
        mRequestProto.setLong(2, startIndex);
    }

    public boolean hasStartIndex() {
        return mRequestProto.has(2);
    }

    public long getNumEntries() {
        return mRequestProto.getLong(3);
    }

    public void setNumEntries(long numEntries) {
        mRequestProto.setLong(3, numEntries);
    }

    public boolean hasNumEntries() {
        return mRequestProto.has(3);
    }

    public String getAssetId() {
        return mRequestProto.getString(1);
    }

    /**
     * A null asset id is rejected here instead of being written into the proto.
     */
    public void setAssetId(String assetId) {
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    public boolean hasAssetId() {
        return mRequestProto.has(1);
    }

    public void setAssetReferrer(String assetReferrer) {
        mRequestProto.setString(5, assetReferrer);
    }

    public void setShouldReturnSelfComment(boolean shouldReturnSelf) {
        mRequestProto.setBool(4, shouldReturnSelf);
    }

    public boolean hasShouldReturnSelfComment() {
        return mRequestProto.has(4);
    }

    @Override
    public String getCacheKey() {
        // Each part is appended only if set, and an underscore always follows, so positions stay
        // fixed: asset a1, start 0, 10 entries and the self flag give CRa1_0_10_self_, while asset
        // a1 alone gives CRa1____. The self marker depends on the flag being set, not on its
        // value.
        StringBuilder cacheKey = new StringBuilder("CR");
        if (hasAssetId()) {
            cacheKey.append(getAssetId());
        }
        cacheKey.append("_");
        if (hasStartIndex()) {
            cacheKey.append(getStartIndex());
        }
        cacheKey.append("_");
        if (hasNumEntries()) {
            cacheKey.append(getNumEntries());
        }
        cacheKey.append("_");
        if (hasShouldReturnSelfComment()) {
            cacheKey.append("self");
        }
        cacheKey.append("_");
        return cacheKey.toString();
    }

    @Override
    public boolean storeInMemory() {
        return true;
    }
    @Override
    public boolean isHighPriority() {
        return false;
    }
}
