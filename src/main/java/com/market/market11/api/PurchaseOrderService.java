/*
 * Queues purchase orders by building the RequestManager.BatchRequest itself, and reads back the
 * latest PurchaseOrderResponse through a cast of mLastResponse.
 */
package com.market.market11.api;

import com.market.market11.model.PurchaseOrderRequest;
import com.market.market11.model.PurchaseOrderResponse;

public class PurchaseOrderService extends BaseService {

    public PurchaseOrderService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void queuePurchaseOrder(PurchaseOrderRequest itemPurchaseRequest) {
        PurchaseOrderResponse itemPurchaseResponse = new PurchaseOrderResponse();
        // Unlike the two-argument addRequest used by other services, the batch entry is built here
        // so its three boolean flags are given directly, with this service as the first argument.
        RequestManager.BatchRequest br = new RequestManager.BatchRequest(this, itemPurchaseRequest,
                itemPurchaseResponse, true, false, false);

        addRequest(br);
    }

    public PurchaseOrderResponse getPurchaseOrderResponse() {
        return (PurchaseOrderResponse) mLastResponse;
    }
}
