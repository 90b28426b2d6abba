package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for Request,RefundRequest. Contains information needed to
 * refund a purchase. Field numbers are defined by ApiDefs.proto,RefundRequest.
 */
public class RefundRequest extends BaseRequest {

    public RefundRequest() {
        super(12);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.REFUND_REQUEST_PROTO);
    }

    @Override
    public RequestType getRequestType() {
        // Refunds are sent as billing requests.
        return RequestType.BILLING_REQUEST;
    }

    public void setAssetId(String assetId) {
        // A null asset id is rejected before field 1 is set.
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }
}
