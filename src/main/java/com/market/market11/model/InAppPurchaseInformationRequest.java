/*
 * Builds a billing request asking for in-app purchase information for one package. It carries
 * package details, a nonce and any number of notification ids.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class InAppPurchaseInformationRequest extends BaseRequest {

    public InAppPurchaseInformationRequest() {
        super(32);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.IN_APP_PURCHASE_INFORMATION_REQUEST_PROTO);
    }

    /**
     * Reports this request as a billing request instead of the base class's type.
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.BILLING_REQUEST;
    }
    
    /**
     * Package name, version code and signature bytes go into fields 1 to 3 of a nested
     * signature-hash message, which is then stored in field 1 of the request.
     */
    public void setPackageParams(String packageName, int versionCode, byte[] signature) {
        ProtoBuf signatureHashProto = new ProtoBuf(
                ApiDefsMessageTypes.SIGNATURE_HASH_PROTO);
        signatureHashProto.setString(1, packageName);
        signatureHashProto.setInt(2, versionCode);
        signatureHashProto.setBytes(3, signature);
        mRequestProto.setProtoBuf(1, signatureHashProto);
    }

    public void setNonce(long nonce) {
        mRequestProto.setLong(2, nonce);
    }

    /**
     * Each call adds another notification id to field 3.
     */
    public void addNotificationId(String notificationId) {
        mRequestProto.addString(3, notificationId);
    }
}
