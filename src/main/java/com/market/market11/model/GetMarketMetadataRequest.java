/*
 * Builds the request for market metadata by filling numbered fields of a protocol buffer. Callers
 * set any of the device configuration, roaming flag, signature hashes, content rating, model name
 * and manufacturer name in any order before the request is sent.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class GetMarketMetadataRequest extends BaseRequest {
    public GetMarketMetadataRequest() {
        super(19);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_REQUEST_PROTO);
    }

    /**
     * The device configuration's own buffer is nested as a sub-message in field 2.
     */
    public void setDeviceConfiguration(DeviceConfiguration deviceConfig) {
        ProtoBuf deviceConfigProto = deviceConfig.getProtoBuf();
        mRequestProto.setProtoBuf(2, deviceConfigProto);
    }

    public void setDeviceRoaming(boolean deviceRoaming) {
        mRequestProto.setBool(3, deviceRoaming);
    }

    /**
     * Each call adds another hash to field 4, so several hashes can be sent in one request.
     */
    public void addMarketSignatureHash(String marketSignatureHash) {
        mRequestProto.addString(4, marketSignatureHash);
    }

    public void setContentRating(int contentRating) {
        mRequestProto.setInt(5, contentRating);
    }

    /**
     * Whatever string is passed is stored in field 6.
     */
    public void setDeviceModelName(String marketSignatureHash) {
        mRequestProto.setString(6, marketSignatureHash);
    }

    /**
     * Whatever string is passed is stored in field 7.
     */
    public void setDeviceManufacturerName(String marketSignatureHash) {
        mRequestProto.setString(7, marketSignatureHash);
    }
}
