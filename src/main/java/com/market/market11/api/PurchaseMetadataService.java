/*
 * Queues purchase-metadata lookups and exposes the most recent response by casting the inherited
 * mLastResponse field.
 */
package com.market.market11.api;

import com.market.market11.model.PurchaseMetadataRequest;
import com.market.market11.model.PurchaseMetadataResponse;

public class PurchaseMetadataService extends BaseService {

    public PurchaseMetadataService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public PurchaseMetadataResponse getPurchaseMetadataResponse() {
        return (PurchaseMetadataResponse) mLastResponse;
    }

    /**
     * Returns nothing, so callers read the result later through getPurchaseMetadataResponse, whose
     * cast fails with ClassCastException if another response type was stored last.
     */
    public void queueGetPurchaseMetadata(PurchaseMetadataRequest purchaseMetadataRequest) {
        PurchaseMetadataResponse purchaseMetadataResponse = new PurchaseMetadataResponse();
        addRequest(purchaseMetadataRequest, purchaseMetadataResponse);
    }
}
