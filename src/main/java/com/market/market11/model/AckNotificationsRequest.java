/*
 * Builds the request that acknowledges notifications. Each id is appended to repeated field 1, and
 * setPackageParams nests a signature-hash message of package name, version code and SHA-1 bytes in
 * field 2.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class AckNotificationsRequest extends BaseRequest {

    public AckNotificationsRequest() {
        super(34);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.ACK_NOTIFICATIONS_REQUEST_PROTO);
    }

    /** Notification acknowledgements are sent over SSL */
    @Override
    public boolean requiresSsl() {
        return true;
    }

    public void addNotificationId(String id) {
        mRequestProto.addString(1, id);
    }

    // Sets the signature hash of the given package
    public void setPackageParams(String packageName, int versionCode, byte[] sha1 ) {
        ProtoBuf hash = new ProtoBuf(ApiDefsMessageTypes.SIGNATURE_HASH_PROTO);
        hash.setString(1, packageName);
        hash.setInt(2, versionCode);
        hash.setBytes(3, sha1);
        // setProtoBuf replaces any hash set earlier, so only the last call's package is sent.
        mRequestProto.setProtoBuf(2, hash);
    }
}
