/*
 * Serves the screenshots of the single asset at adapter position 0 to a full-screen gallery.
 * getImageAt returns a screenshot once its bitmaps are loaded and null before that. Its first call
 * also asks the adapter to load all screenshots. Screenshot callbacks from AssetItemAdapter are
 * passed on to every registered listener, keyed by screenshot index.
 */
package com.market.market11;

import android.graphics.drawable.BitmapDrawable;

import com.market.market11.model.Asset;
import com.market.market11.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An implementation of {@link FullImageGalleryAdapter} for viewing the screenshots of an
 * {@link Asset} full-screen.
 */
public class AssetScreenshotGalleryAdapter implements AssetItemAdapter.OnImagesLoadErrorListener,
        AssetItemAdapter.OnImagesLoadedListener, FullImageGalleryAdapter {

    private final AssetItemAdapter mAssetAdapter;
    private final Asset mAsset;
    private final Set<Listener> mListeners;
    private boolean mPreloaded;

    public AssetScreenshotGalleryAdapter(AssetItemAdapter assetItemAdapter) {
        mAssetAdapter = assetItemAdapter;
        // Listen to the asset adapter for events.
        mAssetAdapter.addImagesLoadedListener(this);

        // Captured once, so the adapter must already hold the asset at position 0 when this
        // adapter is built.
        mAsset = mAssetAdapter.getAsset(0);
        mListeners = new HashSet<Listener>();
        mPreloaded = false;
    }

    @Override
    public BitmapDrawable getImageAt(int position) {
        BitmapDrawable imageResult = null;
        // Before loading, the call's result is discarded and null is returned; listeners learn of
        // the image through onImageLoaded.
        if (!mAsset.areBitmapsLoaded(Asset.AppImageUsage.SCREENSHOT, position)) {
            mAssetAdapter.getBitmapsAt(0, Asset.AppImageUsage.SCREENSHOT, position);
        } else {
            List<BitmapDrawable> bitmaps =
                mAssetAdapter.getBitmapsAt(0, Asset.AppImageUsage.SCREENSHOT, position);
            if (bitmaps != null && !bitmaps.isEmpty()) {
                imageResult = bitmaps.get(0);
            }
        }
        Log.event("AssetScreenshotGalleryAdapter getImageAt() - requested image %d", position);
        // Runs once per instance, on the first image request.
        if (!mPreloaded) {
            mPreloaded = true;
            List<Asset.AppImageUsage> usagesToPreLoad = new ArrayList<Asset.AppImageUsage>();
            usagesToPreLoad.add(Asset.AppImageUsage.SCREENSHOT);
            mAssetAdapter.loadBitmapsForAsset(0, usagesToPreLoad);
            Log.event("AssetScreenshotGalleryAdapter getImageAt() - preload requested");
        }
        return imageResult;
    }

    @Override
    public void clearImageLoadErrors(int position) {
        Asset.BitmapState imageState = mAsset.getBitmapState(Asset.AppImageUsage.SCREENSHOT, position);
        // Only an ERROR state is reset to NONE, so the screenshot no longer reports a failed load;
        // other states stay as they are.
        if (Asset.BitmapState.ERROR == imageState) {
            mAsset.setBitmapState(Asset.AppImageUsage.SCREENSHOT, position, Asset.BitmapState.NONE);
        }
    }

    @Override
    public int getNumImages() {
        return mAsset.getNumScreenshots();
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    // BEGIN OnImagesLoadErrorListener/OnImagesLoadedListener implementation

    /** Callback from {@link AssetItemAdapter}. */
    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int metadataIndex) {
        // Non-screenshot images and negative indexes are skipped. The position is not checked,
        // since this adapter covers a single asset.
        if (imageUsage == Asset.AppImageUsage.SCREENSHOT && metadataIndex >= 0) {
            for (Listener listener : mListeners) {
                listener.onImageLoaded(metadataIndex);
            }
        }
    }

    /** Callback from {@link AssetItemAdapter}. */
    @Override
    public void onImageLoadError(int position, Asset.AppImageUsage imageUsage, int metadataIndex) {
        if (imageUsage == Asset.AppImageUsage.SCREENSHOT && metadataIndex >= 0) {
            for (Listener listener : mListeners) {
                listener.onImageLoadError(metadataIndex);
            }
        }
    }

    // END OnImagesLoadErrorListener/OnImagesLoadedListener implementation
}
