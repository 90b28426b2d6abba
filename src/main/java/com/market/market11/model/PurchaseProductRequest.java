package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Purchase an app flow
 */
public class PurchaseProductRequest extends BaseRequest {

    public PurchaseProductRequest() {
        // The request number passed to BaseRequest.
        super(35);

        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_PRODUCT_REQUEST_PROTO);
    }

    @Override
    public RequestType getRequestType() {
        // Purchases go out as billing requests.
        return RequestType.BILLING_REQUEST;
    }

    /**
     * The enum's getValue() is what is sent in field 1.
     */
    public void setProductType(PurchaseInfo.ProductType productType) {
        mRequestProto.setInt(1, productType.getValue());
    }

    public void setProductId(String productId) {
        mRequestProto.setString(2, productId);
    }

    /**
     * Attaches the signature hash of the package requesting the purchase.
     *
     * @param packageName the name of the package requesting the purchase
     * @param versionCode the version code of the package requesting the purchase
     * @param certificateSha1Hash the hash bytes of the package requesting the purchase
     */
    public void setPackageParams(String packageName, int versionCode,
            byte[] certificateSha1Hash) {
        // Package name, version code and certificate hash go into a nested signature message
        // stored as field 3.
        ProtoBuf sigProto = new ProtoBuf(ApiDefsMessageTypes.SIGNATURE_HASH_PROTO);
        sigProto.setString(1, packageName);
        sigProto.setInt(2, versionCode);
        sigProto.setBytes(3, certificateSha1Hash);
        mRequestProto.setProtoBuf(3, sigProto);
    }
}
