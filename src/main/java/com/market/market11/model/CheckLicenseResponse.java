/*
 * Read-only view of a license-check reply: the response code, signed data and signature come from
 * fields 1, 2 and 3 of the response proto.
 */
package com.market.market11.model;

public class CheckLicenseResponse extends BaseResponse {

    public CheckLicenseResponse() {
        super(ApiDefsMessageTypes.CHECK_LICENSE_RESPONSE_PROTO,
                17);
    }

    public int getResponseCode() {
        return mResponseProto.getInt(1);
    }

    public String getSignedData() {
        return mResponseProto.getString(2);
    }

    public String getSignature() {
        return mResponseProto.getString(3);
    }
}
