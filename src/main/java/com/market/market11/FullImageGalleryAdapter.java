/*
 * Source of gallery images by position, with listener callbacks reporting when each image loads or
 * fails.
 */
package com.market.market11;

import android.graphics.drawable.BitmapDrawable;

public interface FullImageGalleryAdapter {
  public interface Listener {
    void onImageLoaded(int position);
    void onImageLoadError(int position);
  }

  public void addListener(Listener listener);
  public int getNumImages();
  public BitmapDrawable getImageAt(int position);
  public void clearImageLoadErrors(int position);
}
