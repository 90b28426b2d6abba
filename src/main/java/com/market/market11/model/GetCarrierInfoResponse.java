package com.market.market11.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class GetCarrierInfoResponse extends BaseResponse {

  private Bitmap mCarrierIcon;
  private Bitmap mCarrierBanner;

  public GetCarrierInfoResponse() {
    super(ApiDefsMessageTypes.GET_CARRIER_INFO_RESPONSE_PROTO,
        21);
  }

  /**
   * True if the carrier channel is currently enabled, false if not
   * @return true if enabled, false if not
   */
  public boolean isCarrierChannelEnabled() {
    // Field 1 of the response.
    return mResponseProto.getBool(1);
  }

  /**
   * Retrieve the carrier logo icon
   * @return the icon bitmap, or null if none was provided
   */
  public Bitmap getCarrierLogoIcon() {
    if (mCarrierIcon != null) {
      return mCarrierIcon;
    }

    if (mResponseProto.has(2)) {
      byte[] bytes = mResponseProto.getBytes(2);
      mCarrierIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      // decodeByteArray returns null for bytes it cannot decode, so the density is set only on
      // a decoded bitmap. The decoded bitmap is kept, so decoding happens only once.
      if (mCarrierIcon != null) {
        mCarrierIcon.setDensity(getCarrierImageDensity());
      }
    }

    return mCarrierIcon;
  }

  /**
   * Retrieve the carrier banner
   * @return the banner bitmap, or null if none was provided
   */
  public Bitmap getCarrierBanner() {
    if (mCarrierBanner != null) {
      return mCarrierBanner;
    }

    // Field 3 is decoded and cached the same way as the icon.
    if (mResponseProto.has(3)) {
      byte[] bytes = mResponseProto.getBytes(3);
      mCarrierBanner = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (mCarrierBanner != null) {
        mCarrierBanner.setDensity(getCarrierImageDensity());
      }
    }

    return mCarrierBanner;
  }

  /**
   * Get the carrier title as it's provided from the response.
   * @return the title as a string or null if none was provided.
   */
  public String getCarrierTitle() {
    if (mResponseProto.has(5)) {
      return mResponseProto.getString(5);
    }
    return null;
  }

  private int getCarrierImageDensity() {
    // Without field 6, images are treated as DENSITY_DEFAULT (160 dpi) so they scale like mdpi
    // resources.
    if (mResponseProto.has(6)) {
      return mResponseProto.getInt(6);
    }
    return DisplayMetrics.DENSITY_DEFAULT;
  }
}
