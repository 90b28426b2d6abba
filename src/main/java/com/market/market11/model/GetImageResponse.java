package com.market.market11.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Wraps the image response proto; field 1 holds the encoded image bytes and field 2 an optional
 * density.
 */
public class GetImageResponse extends BaseResponse {
    private Bitmap mImage;

    private Bitmap.Config mDefaultBitmapConfig;

    public GetImageResponse() {
        super(ApiDefsMessageTypes.GET_IMAGE_RESPONSE_PROTO, 10);
    }

    /**
     * Sets the preferred Bitmap config to store the decoded image as. This
     * method must be called before {@link #getImage()} in order to have an
     * effect.
     */
    public void setDefaultBitmapConfig(Bitmap.Config defaultConfig) {
        this.mDefaultBitmapConfig = defaultConfig;
    }

    /**
     * Gets a Bitmap containing the image data from the response.
     * 
     * @return Bitmap containing the image, or null if the response did not
     *         contain any image data.
     */
    public Bitmap getImage() {
        // The decoded bitmap is cached, so the config set afterwards and any later change to the
        // proto are ignored once this has run.
        if (mImage != null) {
            return mImage;
        }
        if (mResponseProto.has(1)) {
            byte[] data = mResponseProto.getBytes(1);
            BitmapFactory.Options options = null;
            if (mDefaultBitmapConfig != null) {
                options = new BitmapFactory.Options();
                options.inPreferredConfig = mDefaultBitmapConfig;
            }
            // Passing null options lets BitmapFactory choose its own config when no preferred
            // config was set.
            mImage = BitmapFactory.decodeByteArray(data, 0, data.length,
                    options);
            // A missing density field falls back to the platform default density, so the bitmap is
            // never left without one.
            int density = (mResponseProto.has(2)) ? mResponseProto.getInt(2)
                    : DisplayMetrics.DENSITY_DEFAULT;
            if (mImage != null) {
                mImage.setDensity(density);
            }
        }
        return mImage;
    }
}
