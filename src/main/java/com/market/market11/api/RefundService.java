/*
 * Queues refunds through addRequestWithSecureToken, as comment ratings are, and reads the latest
 * result back as a RefundResponse.
 */
package com.market.market11.api;

import com.market.market11.model.RefundRequest;
import com.market.market11.model.RefundResponse;

public class RefundService extends BaseService {

    public RefundService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void queueRefund(RefundRequest refundRequest) {
        RefundResponse refundResponse = new RefundResponse();
        addRequestWithSecureToken(refundRequest, refundResponse);
    }

    /**
     * Casts the inherited mLastResponse, so it throws ClassCastException if another response type
     * was stored there last.
     */
    public RefundResponse getRefundResponse() {
        return (RefundResponse) mLastResponse;
    }

}
