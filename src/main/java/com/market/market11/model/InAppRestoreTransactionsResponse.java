package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class InAppRestoreTransactionsResponse extends BaseResponse {
    public InAppRestoreTransactionsResponse() {
        super(ApiDefsMessageTypes.IN_APP_RESTORE_TRANSACTIONS_RESPONSE_PROTO, 30);
    }

    /**
     * @return The signed data returned by the server, or null if the response
     *         contains no signed data.
     */
    public String getSignedData() {
        // A response without field 1 yields null, so callers must handle a restore with no signed
        // data.
        if (!mResponseProto.has(1)) {
            return null;
        }
        ProtoBuf signedDataProto = mResponseProto.getProtoBuf(1);
        return signedDataProto.getString(1);
    }

    /**
     * @return The signature matching the signed data, or null if the response
     *         contains no signed data.
     */
    public String getSignature() {
        // Signature is field 2 of the same nested message that holds the signed data.
        if (!mResponseProto.has(1)) {
            return null;
        }
        ProtoBuf signedDataProto = mResponseProto.getProtoBuf(1);
        return signedDataProto.getString(2);
    }
}
