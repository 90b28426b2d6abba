/*
 * Queues a caller-built market metadata request with a fresh empty GetMarketMetadataResponse
 * through the inherited addRequest; getResponse returns the inherited last response cast to that
 * type, throwing ClassCastException if it holds another kind.
 */
package com.market.market11.api;

import com.market.market11.model.GetMarketMetadataRequest;
import com.market.market11.model.GetMarketMetadataResponse;

/**
 * Service used to call into the Market API to receive market metadata
 */
public class GetMarketMetadataService extends BaseService {

    public GetMarketMetadataService(RequestManager requestManager) {
        super(requestManager);
    }

    public void queueRequest(GetMarketMetadataRequest request) {
        GetMarketMetadataResponse response = new GetMarketMetadataResponse();
        addRequest(request, response);
    }

    public GetMarketMetadataResponse getResponse() {
        return (GetMarketMetadataResponse) mLastResponse;
    }

}
