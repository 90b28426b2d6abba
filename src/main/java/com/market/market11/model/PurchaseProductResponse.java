/*
 * Wraps the response that describes a product offered for purchase. It exposes four optional
 * string fields, numbered 1 to 4.
 */
package com.market.market11.model;

/**
 * ProtoBuf wrapper for ResponseWrapper,PurchaseProductResponse. Field numbers
 * are defined by ApiDefs.proto,PurchaseProductResponse.
 */
public class PurchaseProductResponse extends BaseResponse {

    public PurchaseProductResponse() {
        super(ApiDefsMessageTypes.PURCHASE_PRODUCT_RESPONSE_PROTO, 34);
    }

    public String getTitle() {
        // Each getter checks presence first and returns null for an absent field, so callers can
        // tell a missing value from an empty string.
        return !mResponseProto.has(1) ? null : mResponseProto.getString(1);
    }

    public String getItemTitle() {
        return !mResponseProto.has(2) ? null : mResponseProto.getString(2);
    }

    public String getItemDescription() {
        return !mResponseProto.has(3) ? null : mResponseProto.getString(3);
    }

    public String getMerchantField() {
        return !mResponseProto.has(4) ? null : mResponseProto.getString(4);
    }

}
