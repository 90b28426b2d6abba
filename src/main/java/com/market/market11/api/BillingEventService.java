/*
 * Queues a billing event request on the shared RequestManager through BaseService.addRequest,
 * pairing each request with a newly created BillingEventResponse.
 */
package com.market.market11.api;

import com.market.market11.model.BillingEventRequest;
import com.market.market11.model.BillingEventResponse;

public class BillingEventService extends BaseService {
    public BillingEventService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void queueBillingEvent(BillingEventRequest billingEventRequest) {
        BillingEventResponse billingEventResponse = new BillingEventResponse();
        this.addRequest(billingEventRequest, billingEventResponse);
    }
}
