/*
 * Builds or wraps the request proto for purchase metadata under code 13 and reports itself as a
 * billing request. It also answers the cache with a fixed key, in-memory storage and normal
 * priority.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

public class PurchaseMetadataRequest extends BaseRequest implements Cacheable {
    boolean mRequestBillingCountries;

     /**
     * Create a new PurchaseMetadataRequest object
     */
    public PurchaseMetadataRequest() {
        super(13);
        mRequestProto = new ProtoBuf(
            ApiDefsMessageTypes.PURCHASE_METADATA_REQUEST_PROTO);
    }

    /**
     * Keeps the given proto as is; PrefetchedBundle calls this with the request's field 13 group.
     */
    public PurchaseMetadataRequest(ProtoBuf purchaseMetadataRequest) {
        super(13);
        mRequestProto = purchaseMetadataRequest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest.RequestType getRequestType() {
        return BaseRequest.RequestType.BILLING_REQUEST;
    }

    /**
     * @param request whether billing countries should be requested
     */
    public void requestBillingCountries(boolean request) {
        mRequestBillingCountries = request;
    }

    /*
     * Caching stuff
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCacheKey() {
        // The key is constant, so every instance maps to the same cache entry regardless of its
        // contents.
        return "PMR";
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
