package com.market.market11.model;

/**
 * The asset we get back from the server
 */
public class GetAssetResponse extends BaseResponse {

  public GetAssetResponse() {
    // 9 is the response type code passed to BaseResponse.
    super(ApiDefsMessageTypes.GET_ASSET_RESPONSE_PROTO,
          9);
  }
}
