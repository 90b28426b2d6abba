/*
 * Builds the request for carrier info. Its cache key never varies, so only one response is cached,
 * and that response is held in memory.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

public class GetCarrierInfoRequest extends BaseRequest
    implements Cacheable {
  public GetCarrierInfoRequest() {
    super(22);
    mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_CARRIER_INFO_REQUEST_PROTO);
  }

  public GetCarrierInfoRequest(ProtoBuf protoBuf) {
    super(22);
    mRequestProto = protoBuf;
  }

  @Override
  public String getCacheKey() {
    return "GCIR_";
  }

  @Override
  public boolean storeInMemory() {
    return true;
  }

  @Override
  public boolean isHighPriority() {
    return false;
  }
}
