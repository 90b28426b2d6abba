/*
 * Builds a notifications-check request on a new, empty proto of the matching type and marks it as
 * requiring SSL.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class CheckForNotificationsRequest extends BaseRequest {

    public CheckForNotificationsRequest() {
        super(33);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.CHECK_FOR_NOTIFICATIONS_REQUEST_PROTO);
    }

    @Override
    public boolean requiresSsl() {
        return true;
    }

}
