/*
 * Empty response holder that passes its proto type and 33 to BaseResponse.
 */
package com.market.market11.model;

public class AckNotificationsResponse extends BaseResponse {

    public AckNotificationsResponse() {
        super(ApiDefsMessageTypes.ACK_NOTIFICATIONS_RESPONSE_PROTO, 33);
    }
}
