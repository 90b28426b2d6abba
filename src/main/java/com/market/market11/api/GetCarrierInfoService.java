/*
 * Builds its own empty carrier-info request, queues it with a fresh GetCarrierInfoResponse through
 * the inherited addRequest, and getResponse returns the inherited last response cast to that type,
 * throwing ClassCastException otherwise.
 */
package com.market.market11.api;

import com.market.market11.model.GetCarrierInfoRequest;
import com.market.market11.model.GetCarrierInfoResponse;

/**
 * Service used to call into the Market API to receive carrier info
 */
public class GetCarrierInfoService extends BaseService {

    public GetCarrierInfoService(RequestManager requestManager) {
        super(requestManager);
    }

    public void queueRequest() {
        GetCarrierInfoRequest request = new GetCarrierInfoRequest();
        GetCarrierInfoResponse response = new GetCarrierInfoResponse();
        addRequest(request, response);
    }

    public GetCarrierInfoResponse getResponse() {
        return (GetCarrierInfoResponse) mLastResponse;
    }

}
