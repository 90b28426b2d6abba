/*
 * Response wrapper for the billing event proto read from response-group field 25.
 */
package com.market.market11.model;

public class BillingEventResponse extends BaseResponse {
    public BillingEventResponse() {
        super(ApiDefsMessageTypes.BILLING_EVENT_RESPONSE_PROTO, 25);
    }
}
