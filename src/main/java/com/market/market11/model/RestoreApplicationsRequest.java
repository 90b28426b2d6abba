package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for RestoreApplicationsRequest. Carries the target
 * android id, TOS version and device configuration used to decide which
 * applications to restore.
 */
public class RestoreApplicationsRequest extends BaseRequest {

    public RestoreApplicationsRequest() {
        super(24);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.RESTORE_APPLICATIONS_REQUEST_PROTO);
    }

    /**
     * The setters return this for chaining.
     */
    public RestoreApplicationsRequest setTargetAndroidId(String id) {
        mRequestProto.setString(1, id);
        return this;
    }

    public RestoreApplicationsRequest setTOSVersion(String version) {
        mRequestProto.setString(2, version);
        return this;
    }

    public RestoreApplicationsRequest setDeviceConfiguration(
            DeviceConfiguration configuration) {
        // Stores the configuration's proto as field 3, so a null configuration fails here.
        mRequestProto.setProtoBuf(3, configuration.getProtoBuf());
        return this;
    }
}
