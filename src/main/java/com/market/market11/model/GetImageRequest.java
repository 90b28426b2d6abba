package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.cache.Cacheable;

/**
 * This class used to request an image for an asset.
 */
public class GetImageRequest extends BaseRequest
    implements Cacheable {

  public GetImageRequest() {
    super(11);
    mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_IMAGE_REQUEST_PROTO);
  }

  /**
   * Constructor to be used when we already have the proto.
   */
  public GetImageRequest(ProtoBuf requestProto) {
    super(11);
    mRequestProto = requestProto;
  }

  @Override
  public String getCacheKey() {
    StringBuilder builder = new StringBuilder();
    builder.append("GIR_");
    builder.append(getAssetId());
    builder.append("_");
    // The key includes asset id, image usage and image id. A missing image id shows up as "null"
    // in the key.
    builder.append(mRequestProto.getInt(3));
    builder.append("_");
    builder.append(mRequestProto.getString(4));
    return builder.toString();
  }

  @Override
  public boolean storeInMemory() {
    // Images stay out of the memory cache, unlike the category and carrier responses.
    return false;
  }

  @Override
  public boolean isHighPriority() {
    return false;
  }

  public String getAssetId() {
    return mRequestProto.getString(1);
  }

  /**
   * @param assetId The asset id as a string
   * @throws IllegalArgumentException if {@code assetId} is null.
   * @see Asset
   */
  public void setAssetId(String assetId) {
    if (assetId == null) {
      throw new IllegalArgumentException("Asset ID cannot be null");
    }
    mRequestProto.setString(1, assetId);
  }

  public boolean hasAssetId() {
    return mRequestProto.has(1);
  }


  public Asset.AppImageUsage getImageUsage() {
    return Asset.AppImageUsage.valueOf(mRequestProto.getInt(
          3));
  }

  /**
   * @param usage See {@link Asset.AppImageUsage} for valid values. Must not be null.
   * @throws IllegalArgumentException if {@code usage} is null.
   * @see Asset.AppImageUsage
   */
  public void setUsage(Asset.AppImageUsage usage) {
    if (usage == null) {
      throw new IllegalArgumentException("AppImageUsage cannot be null");
    }
    mRequestProto.setInt(3, usage.getValue());
  }

  public int getImageIdAsInt() {
    String imageIdStr = mRequestProto.getString(4);
    // Returns -1 when there is no image id. A non-numeric id throws NumberFormatException.
    return imageIdStr == null ? -1 : Integer.parseInt(imageIdStr);
  }

  /**
   * @param imageId The ID of the image.
   */
  public void setImageId(String imageId) {
    mRequestProto.setString(4, imageId);
  }

  /**
   * @param screenDensity The density of the screen.
   */
  public void setScreenDensity(int screenDensity) {
    mRequestProto.setInt(7, screenDensity);
  }

  /**
   * @param screenWidth the width of the screen
   */
  public void setScreenWidth(int screenWidth) {
    mRequestProto.setInt(5, screenWidth);
  }

  /**
   * @param screenHeight the height of the screen
   */
  public void setScreenHeight(int screenHeight) {
    mRequestProto.setInt(6, screenHeight);
  }

  /**
   * Defines the product type that we're requesting an image for.
   */
  public void setProductType(PurchaseInfo.ProductType productType) {
    // Has no null check, so a null productType throws NullPointerException.
    mRequestProto.setInt(8, productType.getValue());
  }
}
