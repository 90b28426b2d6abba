/*
 * Queues comment ratings through addRequestWithSecureToken rather than plain addRequest, pairing
 * each request with a new RateCommentResponse.
 */
package com.market.market11.api;

import com.market.market11.model.RateCommentRequest;
import com.market.market11.model.RateCommentResponse;

public class RateCommentService extends BaseService {

    public RateCommentService(RequestManager requestMgr) {
        super(requestMgr);
    }

    /**
     * Returns nothing, and this class has no getter for the rating response.
     */
    public void queueRateComment(RateCommentRequest rateCommentRequest) {
        RateCommentResponse rateCommentResponse = new RateCommentResponse();
        addRequestWithSecureToken(rateCommentRequest, rateCommentResponse);
    }
}
