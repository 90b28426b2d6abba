package com.market.market11.model;

/**
 * The response to a {@link PurchaseOrderRequest}.
 */
public class PurchaseOrderResponse extends BaseResponse {

    /**
     * The purchased asset, read lazily from the response.
     */
    private Asset mPurchasedAsset;

    /**
     * Create the response
     */
    public PurchaseOrderResponse() {
        super(ApiDefsMessageTypes.PURCHASE_ORDER_RESPONSE_PROTO,
                7);
    }

    /**
     * Was the purchase successful?
     *
     * @return The result code of the last purchase operation.
     */
    public PurchaseResult getPurchaseResult() {
        // Reads field 1 with no presence check before converting it to a result.
        return PurchaseResult.fromProtoPurchaseResult(mResponseProto.getInt(1));
    }

    public Asset getPurchasedAsset() {
        // Caches the asset on first access; a response without field 3 keeps returning null and is
        // re-checked on each call.
        if (mPurchasedAsset == null && mResponseProto.has(3)) {
            mPurchasedAsset = new Asset(mResponseProto.getProtoBuf(3));
        }
        return mPurchasedAsset;
    }

    @Override
    public String toString() {
        return "[PurchaseResult=" + getPurchaseResult() + "]";
    }

}
