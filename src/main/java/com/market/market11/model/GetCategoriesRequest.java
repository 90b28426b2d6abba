/*
 * Builds the categories request, whose single boolean field asks for promo data to be prefetched.
 * The cache key is "GCR_P_" when that flag is set and "GCR__" otherwise, so the two variants are
 * cached apart and both are kept in memory.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

public class GetCategoriesRequest extends BaseRequest implements Cacheable {

  public GetCategoriesRequest() {
    super(21);
    mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_CATEGORIES_REQUEST_PROTO);
  }

  public GetCategoriesRequest(ProtoBuf requestProto) {
    super(21);
    mRequestProto = requestProto;
  }

  public void setPrefetchPromoData(boolean prefetchPromo) {
    mRequestProto.setBool(1, prefetchPromo);
  }

  public boolean isPrefetchPromoData() {
    return mRequestProto.getBool(1);
  }

  @Override
  public String getCacheKey() {
    StringBuilder builder = new StringBuilder();
    builder.append("GCR_");
    if (isPrefetchPromoData()) {
      builder.append("P");
    }
    builder.append("_");
    return builder.toString();
  }

  @Override
  public boolean storeInMemory() {
    return true;
  }

  @Override
  public boolean isHighPriority() {
    return false;
  };
}
