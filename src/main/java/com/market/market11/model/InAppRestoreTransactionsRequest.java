/*
 * Builds a billing request to restore in-app transactions for one package. It carries the package
 * details and a nonce.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class InAppRestoreTransactionsRequest extends BaseRequest {

    public InAppRestoreTransactionsRequest() {
        super(31);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.IN_APP_RESTORE_TRANSACTIONS_REQUEST_PROTO);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BILLING_REQUEST;
    }
    
    /**
     * Package name, version code and signature bytes fill fields 1 to 3 of a nested signature-hash
     * message stored in field 1.
     */
    public void setPackageParams(String packageName, int versionCode, byte[] signature) {
        ProtoBuf signatureHashProto = new ProtoBuf(
                ApiDefsMessageTypes.SIGNATURE_HASH_PROTO);
        signatureHashProto.setString(1, packageName);
        signatureHashProto.setInt(2, versionCode);
        signatureHashProto.setBytes(3, signature);
        mRequestProto.setProtoBuf(1, signatureHashProto);
    }

    /**
     * The nonce is stored as a long in field 2.
     */
    public void setNonce(long nonce) {
        mRequestProto.setLong(2, nonce);
    }
}
