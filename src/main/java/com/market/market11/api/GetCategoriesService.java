package com.market.market11.api;

import com.market.market11.model.GetCategoriesRequest;
import com.market.market11.model.GetCategoriesResponse;

/**
 * Service used to call into the Market API to receive the categories
 */
public class GetCategoriesService extends BaseService {

    /**
     * The cached response of the categories, shared by all instances. A cached
     * response only replaces it when none is held yet.
     */
    private static volatile GetCategoriesResponse sCachedCategoriesResponse;

    public GetCategoriesService(RequestManager requestManager) {
        super(requestManager);
    }

    public void queueRequest() {
        GetCategoriesRequest request = new GetCategoriesRequest();
        // Categories are requested with promo data prefetched.
        request.setPrefetchPromoData(true);
        GetCategoriesResponse response = new GetCategoriesResponse();
        addRequest(request, response);
    }

    public GetCategoriesResponse getResponse() {
        // This returns the shared static response, so it can be filled by another instance's
        // request or stay null if none has completed.
        return sCachedCategoriesResponse;
    }

    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean isCachedResponse) {
        super.onResponse(request, isCachedResponse);
        GetCategoriesRequest baseRequest = (GetCategoriesRequest) request.getBaseRequest();
        // A cached reply only fills an empty slot, but a fresh server reply always replaces it, so
        // cached data never overwrites newer data.
        synchronized(GetCategoriesService.class) {
            if (!isCachedResponse || sCachedCategoriesResponse == null) {
                sCachedCategoriesResponse = (GetCategoriesResponse)mLastResponse;
            }
        }
    }

}
