package com.market.market11.api;

import com.market.market11.model.BaseRequest;
import com.market.market11.model.BaseResponse;

/**
 * Base Service class, with utility functions.
 */
public abstract class BaseService implements RequestManager.ResponseListener {
    /**
     * May be null, as the no-argument AssetService constructor passes null, so queueing then
     * fails.
     */
    protected final RequestManager mRequestManager;
    protected BaseResponse mLastResponse;

    public BaseService(RequestManager requestMgr) {
        mRequestManager = requestMgr;
    }

    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean isCached) {
        // Set before any subclass handling, so subclasses can read the response that just arrived.
        mLastResponse = request.getBaseResponse();
    }

    /**
     * Returns true if this service has received a response.
     */
    public boolean hasResponse() {
        return mLastResponse != null;
    }

    @Override
    public void clearResponse() {
        mLastResponse = null;
    }

    /** Adds a request to the request queue. */
    protected RequestManager.BatchRequest addRequest(BaseRequest request, BaseResponse response) {
        return addRequest(request, response, false);
    }

    /** Adds a request to the request queue. */
    protected RequestManager.BatchRequest addRequest(BaseRequest request, BaseResponse response, boolean
            canPostponeRefresh) {
        // With canPostponeRefresh set, the request manager may serve stale data while the refresh
        // is still pending.
        return mRequestManager.addRequest(this, request, response, canPostponeRefresh);
    }

    /** Adds a request to the request queue. */
    protected RequestManager.BatchRequest addRequest(RequestManager.BatchRequest batchRequest) {
        mRequestManager.addRequest(batchRequest);
        return batchRequest;
    }

    /**
     * Adds a request that needs a secure token to the request queue.
     */
    protected RequestManager.BatchRequest addRequestWithSecureToken(BaseRequest request,
            BaseResponse response) {
        // The two true flags ask for a secure token on this request, unlike addRequest.
        RequestManager.BatchRequest batchRequest = new RequestManager.BatchRequest(
                this, request, response, true, true, false);
        mRequestManager.addRequest(batchRequest);
        return batchRequest;
    }
}
