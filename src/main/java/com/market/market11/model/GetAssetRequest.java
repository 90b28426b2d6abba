package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * This class is used to request assets from the server.
 */
public class GetAssetRequest extends BaseRequest {

  public GetAssetRequest() {
    // 10 is the request type code given to BaseRequest. The proto field 1 holds the asset id.
    super(10);
    mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_ASSET_REQUEST_PROTO);
  }

  /**
   * Sets the id of the asset to request.
   * @param assetId The asset id as a string. Must not be null.
   * @throws IllegalArgumentException if {@code assetId} is null.
   * @see Asset
   */
  public void setAssetId(String assetId) {
    if (assetId == null) {
      throw new IllegalArgumentException("Asset ID cannot be null");
    }
    mRequestProto.setString(1, assetId);
  }

  /**
   * Sets the direct download key to request.
   * @param ddlKey The direct download key as a string
   */
  public void setDirectDownloadKey(String ddlKey) {
    // Field 2, set here without a null check, unlike setAssetId.
    mRequestProto.setString(2, ddlKey);
  }
}
