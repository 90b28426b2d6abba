/*
 * Queues the five in-app billing request types through the shared BaseService machinery and hands
 * back typed responses. Each queueRequest overload is picked by the static type of its argument.
 * It creates an empty response of the matching type, registers the pair with addRequest and
 * returns that same response object, so callers can hold on to it. The three getters instead read
 * the inherited mLastResponse field and cast it, so they only make sense when a request of the
 * matching type was the latest to set that field.
 */
package com.market.market11.api;

import com.market.market11.model.AckNotificationsRequest;
import com.market.market11.model.AckNotificationsResponse;
import com.market.market11.model.CheckForNotificationsRequest;
import com.market.market11.model.CheckForNotificationsResponse;
import com.market.market11.model.InAppPurchaseInformationRequest;
import com.market.market11.model.InAppPurchaseInformationResponse;
import com.market.market11.model.InAppRestoreTransactionsRequest;
import com.market.market11.model.InAppRestoreTransactionsResponse;
import com.market.market11.model.PurchaseProductRequest;
import com.market.market11.model.PurchaseProductResponse;

public class InAppPurchaseService extends BaseService {

    public InAppPurchaseService(RequestManager requestMgr) {
        super(requestMgr);
    }

    /**
     * Only delegates to the base class, so responses are handled exactly as in BaseService.
     */
    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean responseFromCache) {
        super.onResponse(request, responseFromCache);
    }

    public PurchaseProductResponse queueRequest(PurchaseProductRequest purchaseRequest) {
        PurchaseProductResponse result = new PurchaseProductResponse();
        addRequest(purchaseRequest, result);
        return result;
    }

    /**
     * The cast throws ClassCastException if mLastResponse holds another response type, and yields
     * null if the field is null.
     */
    public PurchaseProductResponse getPurchaseProductResponse() {
        return (PurchaseProductResponse) mLastResponse;
    }

    public InAppPurchaseInformationResponse queueRequest(InAppPurchaseInformationRequest infoRequest) {
        InAppPurchaseInformationResponse result = new InAppPurchaseInformationResponse();
        addRequest(infoRequest, result);
        return result;
    }

    public InAppPurchaseInformationResponse getInAppPurchaseInformationResponse() {
        return (InAppPurchaseInformationResponse) mLastResponse;
    }

    public AckNotificationsResponse queueRequest(AckNotificationsRequest ackRequest) {
        AckNotificationsResponse result = new AckNotificationsResponse();
        addRequest(ackRequest, result);
        return result;
    }

    public CheckForNotificationsResponse queueRequest(CheckForNotificationsRequest checkRequest) {
        CheckForNotificationsResponse result = new CheckForNotificationsResponse();
        addRequest(checkRequest, result);
        return result;
    }

    public InAppRestoreTransactionsResponse queueRequest(InAppRestoreTransactionsRequest restoreRequest) {
        InAppRestoreTransactionsResponse result = new InAppRestoreTransactionsResponse();
        addRequest(restoreRequest, result);
        return result;
    }

    public InAppRestoreTransactionsResponse getInAppRestoreTransactionsResponse() {
        return (InAppRestoreTransactionsResponse) mLastResponse;
    }
}
