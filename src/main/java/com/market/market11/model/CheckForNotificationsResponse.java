/*
 * Binds the base response to the notifications-check response proto type.
 */
package com.market.market11.model;

public class CheckForNotificationsResponse extends BaseResponse {

    public CheckForNotificationsResponse() {
        super(ApiDefsMessageTypes.CHECK_FOR_NOTIFICATIONS_RESPONSE_PROTO,
              32);
    }
}
