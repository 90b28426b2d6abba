/*
 * Builds a license-check request by writing the package name, version code and nonce into fields
 * 1, 2 and 3 of a new proto, and reports itself as a license request.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class CheckLicenseRequest extends BaseRequest {

    public CheckLicenseRequest() {
        super(18);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.CHECK_LICENSE_REQUEST_PROTO);
    }

    public void setNonce(long nonce) {
        mRequestProto.setLong(3, nonce);
    }

    public void setVersionCode(int versionCode) {
        // The int version code is written with setLong, so it is widened.
        mRequestProto.setLong(2, versionCode);
    }

    public void setPackageName(String packageName) {
        mRequestProto.setString(1, packageName);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.LICENSE_REQUEST;
    }
}
