package com.market.market11.api;

import com.market.market11.model.GetAssetRequest;
import com.market.market11.model.GetAssetResponse;

/**
 * Service used to call into the Market API getAsset.
 *
 * This service uses a secure token for authentication.
 */
public class GetAssetService extends BaseService {

    public GetAssetService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void queueGetAssetRequest(GetAssetRequest request) {
        GetAssetResponse response = new GetAssetResponse();
        // Unlike the other services, this request is sent with the secure token.
        addRequestWithSecureToken(request, response);
    }

    public GetAssetResponse getGetAssetResponse() {
        return (GetAssetResponse)mLastResponse;
    }
}
