package com.market.market11.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.SparseArray;

import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.AssetInfoActivity;
import com.market.market11.BaseActivity;
import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.api.AssetService;
import com.market.market11.api.LocalAssetDatabase;
import com.market.market11.util.Log;
import com.market.market11.util.MainThreadEnforcer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents an asset - application, game, ringtone, or wallpaper.
 */
public class Asset {
	
	public enum AssetType {
        NONE(0, null),
        APPLICATION(1, "vnd.android.cursor.dir/vending_applications"),
        GAME (4, "vnd.android.cursor.dir/vending_games"),
        RINGTONE(2, "vnd.android.cursor.dir/vending_ringtones"),
        WALLPAPER(3, "vnd.android.cursor.dir/vending_wallpapers");

        private final int mValue;
        private final String mMimeType;

        public int getValue() {
            return mValue;
        }

        public String getMimeType() {
            return mMimeType;
        }

        /**
         * Wire values are not in declaration order: 2 is RINGTONE and 4 is GAME. Unknown values
         * return null, or fail the assertion when assertions are enabled.
         */
        public static AssetType valueOf(int value) {
            switch (value) {
                case 0: return AssetType.NONE;
                case 1: return AssetType.APPLICATION;
                case 2: return AssetType.RINGTONE;
                case 3: return AssetType.WALLPAPER;
                case 4: return AssetType.GAME;
                default:
                    assert false;
                    return null;
            }
        }

        private AssetType(int value, String mimeType) {
            mValue = value;
            mMimeType = mimeType;
        }
    }
	
	public enum BitmapState {
        /** Bitmap loading has not yet started. */
		NONE,
        /** Bitmap is being loaded in the background. */
        LOADING,
        /** Bitmap has finished loading. */
        LOADED,
        /** There was an error loading the bitmap. */
        ERROR;

        /**
         * @return whether the bitmap needs to be loaded. Returns true if bitmap is in the
         *         unloaded state (none), or it is loaded but its SoftReference is now invalid.
         */
        public boolean needsLoading(SoftReference<BitmapDrawable> bitmapRef) {
            // A LOADED state whose soft reference has been cleared by the garbage collector counts
            // as needing a reload. LOADING and ERROR never trigger a reload, so an errored image
            // stays unloaded until its state is reset.
            return (this == LOADED && (bitmapRef == null || bitmapRef.get() == null)) ||
                    this == NONE;
        }
    }

    public enum AppImageUsage {
        ICON(0),
        SCREENSHOT(1),
        SCREENSHOT_THUMBNAIL(2),
        PROMO_BADGE(3),
        BILLING_ICON(4);

        private final int mValue;

        public int getValue() {
            return mValue;
        }

        /**
         * Unlike AssetType.valueOf, an unknown value throws instead of returning null.
         */
        public static AppImageUsage valueOf(int value) {
            switch (value) {
                case 0: return AppImageUsage.ICON;
                case 1: return AppImageUsage.SCREENSHOT;
                case 2: return AppImageUsage.SCREENSHOT_THUMBNAIL;
                case 3: return AppImageUsage.PROMO_BADGE;
                case 4: return AppImageUsage.BILLING_ICON;
                default: throw new IllegalStateException("Unrecognized app usage");
            }
        }

        private AppImageUsage(int value) {
            mValue = value;
        }
    }
    
    private SoftReference<BitmapDrawable> mBitmapDrawable;
    private BitmapState mBitmapState = BitmapState.NONE;

    private SparseArray<SoftReference<BitmapDrawable>> mScreenshotThumbBitmapDrawables
        = new SparseArray<SoftReference<BitmapDrawable>>(2);
    private SparseArray<BitmapState> mScreenshotThumbBitmapStates
        = new SparseArray<BitmapState>(2);
    private SparseArray<SoftReference<BitmapDrawable>> mScreenshotBitmapDrawables
        = new SparseArray<SoftReference<BitmapDrawable>>(2);
    private SparseArray<BitmapState> mScreenshotBitmapStates
        = new SparseArray<BitmapState>(2);

    /** The promotional badge bitmap. */
    private SoftReference<BitmapDrawable> mPromoBitmapDrawable;
    private BitmapState mPromoBitmapState = BitmapState.NONE;

    public static class RemoveAssetObserver extends IPackageDeleteObserver.Stub {
        private String mAssetId;

        public RemoveAssetObserver(String assetId) {
            mAssetId = assetId;
        }

        public void packageDeleted(String packageName, int returnCode) {
            packageDeleted(returnCode == PackageManager.DELETE_SUCCEEDED);
        }

        public void packageDeleted(boolean succeeded) {
            // Only failures are recorded here; a successful delete leaves the state set by the
            // caller.
            if (!succeeded && mAssetId != null) {
                setStateById(mAssetId, LocalAssetInfo.AssetState.UNINSTALL_FAILED);
            }
        }
    }
    
    /**
     * States that we could potentially have been installed in
     */
    static final EnumSet<LocalAssetInfo.AssetState> EVER_INSTALLED_STATES =
        EnumSet.of(LocalAssetInfo.AssetState.INSTALLED, LocalAssetInfo.AssetState.UNINSTALLED,
                             LocalAssetInfo.AssetState.UNINSTALLING, LocalAssetInfo.AssetState.UNINSTALL_FAILED);
    
    // The proto associated with this Asset; we don't keep a copy of
    // the data, but just forward everything to the proto.
    private ProtoBuf mAssetProto;

    // Used for delivering consistent representations of the
    // local state as of the last call to snapshotLocalState.
    private volatile boolean mSnapshotted;
    private volatile LocalAsset mCachedLocalAsset;
    private volatile LocalAsset mCachedExactLocalAsset;
    
    
    public Asset(ProtoBuf assetProto) {
        mAssetProto = assetProto;
    }

    /**
     * @return the unique id for this asset.
     */
    public String getId() {
        return mAssetProto.getString(1);
    }

    /**
     * @return returns the best asset id for this asset local and installed
     */
    public String getLocalId() {
        // When a local record is found through the package-name fallback, its id can differ from
        // getId(). This returns that local id; without any local record it returns the catalog id.
        LocalAsset lAsset = findMatchingLocalAsset();
        return lAsset == null ? getId() : lAsset.getAssetId();
    }

    public AssetType getType() {
        return AssetType.valueOf(mAssetProto
            .getInt(3));
    }

    public String getTitle() {
        return mAssetProto.getString(2);
    }

    public String getFilterReason() {
    	if(mAssetProto.has(35)) {
    		return mAssetProto.getString(35);
    	}
    	return null;
    }

    public boolean isFiltered() {
        return getFilterReason() != null;
    }

    /**
     * Returns a proto that contains extended meta data about the asset.
     */
    public ProtoBuf getExtendedInfo() {
    	return mAssetProto.getProtoBuf(12);
    }


    /**
     * Clears the purchase info (if any).
     */
    public void clearPurchaseInfo() {
        // Removes the first purchase-info entry; afterwards isOwnedByUser reports false.
        mAssetProto.remove(9, 0);
    }

    /**
     * @return whether purchase info for this asset is loaded
     */
    public boolean hasPurchaseInfo() {
        return mAssetProto.has(9);
    }

    /**
     * @return purchase information for this asset, if it has been loaded.
     */
    public ProtoBuf getPurchaseInfo() {
        return mAssetProto.getProtoBuf(9);
    }

    /**
     * @return whether any extended information is loaded yet for this asset.
     */
    public boolean hasExtendedInfo() {
        return mAssetProto.has(12);
    }
    
    

    /**
     * Assumes extended info is loaded; unlike the has-guarded getters, there is no null check
     * here.
     */
    public String getDescription() {
        return getExtendedInfo().getString(13);
    }

    public String getPromotionalDescription() {
        return getExtendedInfo().getString(31);
    }

    /**
     * @return Recent changes section of this asset's "What's New?" section, if we have one.
     */
    public String getRecentChanges() {
        // Returns null when either the extended info or the field is absent, instead of touching a
        // missing proto.
        return hasExtendedInfo() ? getExtendedInfo().has(38) ?
            getExtendedInfo().getString(38) : null : null;
    }

    public String getContentRatingString() {
        return hasExtendedInfo() ? getExtendedInfo().has(37) ?
            getExtendedInfo().getString(37) : null : null;
    }


    public boolean hasContactEmail() {
        return hasExtendedInfo() && getExtendedInfo().has(20);
    }

    public String getContactEmail() {
        return getExtendedInfo().getString(20);
    }

    public boolean hasContactPhone() {
        return hasExtendedInfo() && getExtendedInfo().has(26);
    }

    public String getContactPhone() {
        return getExtendedInfo().getString(26);
    }

    public boolean hasContactWebsite() {
        return hasExtendedInfo() && getExtendedInfo().has(27);
    }

    public String getContactWebsite() {
        return getExtendedInfo().getString(27);
    }

    /**
     * Gets the image for this asset, for a particular image usage.
     *
     * @param usage the desired image usage to show (icon or promo badge)
     * @return the desired bitmap drawable, or null if it wasn't found at the
     *         specific image usage
     */
    public BitmapDrawable getBitmapDrawable(AppImageUsage usage) {
        BitmapDrawable drawable = null;
        switch (usage) {
            case ICON:
                drawable = mBitmapDrawable != null ? mBitmapDrawable.get() : null;
                break;
            case PROMO_BADGE:
                drawable = mPromoBitmapDrawable != null ? mPromoBitmapDrawable.get() : null;
                break;
            default:
                throw new IllegalArgumentException("Unrecognized image usage");
        }
        return drawable != null ? drawable : null;
    }

    /**
     * Gets the images for this asset, for the specified image usage.
     *
     * @param usage the desired image usage to show
     * @param imageId the image ID to show - only valid for screen shots. Use -1
     *            for all.
     * @return the desired bitmap drawable(s); for icon and promo badge, null if the
     *         image hasn't been loaded.
     */
    public List<BitmapDrawable> getBitmapDrawables(AppImageUsage usage, int imageId) {

        List<BitmapDrawable> bitmaps = new ArrayList<BitmapDrawable>();
        switch (usage) {
            case ICON: {
                BitmapDrawable drawable =  mBitmapDrawable != null ?  mBitmapDrawable.get() : null;
                if (drawable != null) {
                    bitmaps.add(drawable);
                }
                // Icon and promo return null instead of an empty list when nothing is cached.
                // Screenshot usages return a possibly empty list.
                return bitmaps.isEmpty() ? null : bitmaps;
            }
            case PROMO_BADGE: {
                BitmapDrawable drawable = mPromoBitmapDrawable != null ?
                        mPromoBitmapDrawable.get() : null;
                if (drawable != null) {
                    bitmaps.add(drawable);
                }
                return bitmaps.isEmpty() ? null : bitmaps;
            }
            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL: {
                SparseArray<SoftReference<BitmapDrawable>> drawables;
                if (usage == AppImageUsage.SCREENSHOT) {
                    drawables = mScreenshotBitmapDrawables;
                } else {
                    drawables = mScreenshotThumbBitmapDrawables;
                }
                // Only indexes below the screenshot count are read. Entries whose soft reference
                // was cleared are skipped, so the list can be shorter than the count, or empty
                // rather than null.
                int count = getNumScreenshots();
                if (imageId == -1) {
                    for (int i = 0; i < count; ++i) {

                        SoftReference<BitmapDrawable> b = drawables.get(i);
                        BitmapDrawable drawable =
                                b == null ? null : b.get();
                        if (drawable != null) {
                            bitmaps.add(drawable);
                        }
                    }
                } else if (imageId < count) {
                    SoftReference<BitmapDrawable> b = drawables.get(imageId);
                    BitmapDrawable drawable =
                            b == null ? null : b.get();
                    if (drawable != null) {
                        bitmaps.add(drawable);
                    }
                }
                return bitmaps;
            }
            default:
                throw new IllegalArgumentException("Unrecognized image usage");
        }
    }

    /**
     * Stores the bitmap once it has been decompressed in the background.
     *
     * @param usage the desired image usage to show
     * @param imageId the image ID to store - only valid for screen shots.
     * @param bitmap the loaded bitmap drawable, or null if a permanent error occurred
     */
    public void setBitmap(AppImageUsage usage, int imageId, BitmapDrawable bitmap) {
        switch (usage) {
            case ICON:
                if (bitmap != null) {
                    mBitmapDrawable = new SoftReference<BitmapDrawable>(bitmap);
                } else {
                    mBitmapDrawable = null;
                }
                break;
            case PROMO_BADGE:
                if (bitmap != null) {
                    mPromoBitmapDrawable = new SoftReference<BitmapDrawable>(bitmap);
                } else {
                    mPromoBitmapDrawable = null;
                }
                break;
            case SCREENSHOT:
                // Out-of-range image ids and null bitmaps are silently dropped for screenshots.
                // Unlike the icon case, a null here does not clear an existing entry.
                if (bitmap != null && imageId < getNumScreenshots()) {
                    mScreenshotBitmapDrawables.put(imageId, new SoftReference<BitmapDrawable>(bitmap));
                }
                break;
            case SCREENSHOT_THUMBNAIL:
                if (bitmap != null && imageId < getNumScreenshots()) {
                    mScreenshotThumbBitmapDrawables.put(
                            imageId, new SoftReference<BitmapDrawable>(bitmap));
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }

    /**
     * Stores the bitmaps once they have been decompressed in the background. Screen shots
     * are ignored here.
     *
     * @param usage the desired image usage to show
     * @param imageId the image ID to show - only valid for screen shots. Use -1 for all.
     * @param bitmapDrawables the loaded bitmap drawables, or null if a permanent error occurred
     */
    public void setLoadingBitmaps(AppImageUsage usage, int imageId, List<BitmapDrawable>
            bitmapDrawables) {
        switch (usage) {
            case ICON:
                // Only a list with exactly one drawable is kept. A null, empty or multi-item list
                // clears the cached icon.
                if (bitmapDrawables != null && bitmapDrawables.size() == 1) {
                    mBitmapDrawable = new SoftReference<BitmapDrawable>(bitmapDrawables.get(0));
                } else {
                    mBitmapDrawable = null;
                }
                break;
            case PROMO_BADGE:
                if (bitmapDrawables != null && bitmapDrawables.size() == 1) {
                    mPromoBitmapDrawable = new SoftReference<BitmapDrawable>(bitmapDrawables.get(0));
                } else {
                    mPromoBitmapDrawable = null;
                }
                break;
            // Screenshot results are ignored here and must be stored one at a time through
            // setBitmap.
            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL:
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }
    public BitmapState getBitmapState(AppImageUsage usage, int imageId) {
        switch (usage) {
            case ICON:
                return mBitmapState;
            case PROMO_BADGE:
                return mPromoBitmapState;
            case SCREENSHOT:
                // Indexes at or beyond the screenshot count, and indexes with no recorded state,
                // both read as NONE, so they look like images that still need loading.
                return imageId < getNumScreenshots() ?
                        mScreenshotBitmapStates.get(imageId) == null ? BitmapState.NONE :
                                mScreenshotBitmapStates.get(imageId) : BitmapState.NONE;
            case SCREENSHOT_THUMBNAIL:
                return imageId < getNumScreenshots() ?
                        mScreenshotThumbBitmapStates.get(imageId) == null ? BitmapState.NONE :
                                mScreenshotThumbBitmapStates.get(imageId) : BitmapState.NONE;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }

    /**
     *  Sets the bitmap state once it has completed.
     */
    public void setBitmapState(AppImageUsage usage, int imageId, BitmapState bitmapState) {
        switch (usage) {
            case ICON:
                mBitmapState = bitmapState;
                break;
            case PROMO_BADGE:
                mPromoBitmapState = bitmapState;
                break;
            case SCREENSHOT:
                // State writes for ids at or beyond the screenshot count are ignored, so the
                // sparse arrays never grow past that count.
                if (imageId < getNumScreenshots()) {
                    mScreenshotBitmapStates.put(imageId, bitmapState);
                }
                break;
            case SCREENSHOT_THUMBNAIL:
                if (imageId < getNumScreenshots()) {
                    mScreenshotThumbBitmapStates.put(imageId, bitmapState);
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }

    /**
     * Marks the bitmap(s) for the given usage as loading.
     * @param usage the image usage
     * @param imageId the image ID - only valid for screen shots. Use -1 for all.
     */
    public void setLoadingBitmapsState(AppImageUsage usage, int imageId) {
        switch (usage) {
            case ICON:
                mBitmapState = BitmapState.LOADING;
                break;
            case PROMO_BADGE:
                mPromoBitmapState = BitmapState.LOADING;
                break;
            case SCREENSHOT:
            case SCREENSHOT_THUMBNAIL:
                SparseArray<BitmapState> bitmapStates;
                if (usage == AppImageUsage.SCREENSHOT) {
                    bitmapStates = mScreenshotBitmapStates;
                } else {
                    bitmapStates = mScreenshotThumbBitmapStates;
                }

                int count = getNumScreenshots();
                // For -1, stale entries are cleared first, then every index from 0 to count-1 is
                // marked LOADING. A single id is stored without a range check, unlike
                // setBitmapState.
                if (imageId == -1) {
                    bitmapStates.clear();
                    for (int i = 0; i < count; ++i) {
                        bitmapStates.put(i, BitmapState.LOADING);
                    }
                } else {
                    bitmapStates.put(imageId, BitmapState.LOADING);
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized image usage");
        }
    }
    
    /**
     * @return whether the bitmap(s) for the given image usage is loaded or loading.
     */
    public boolean areBitmapsLoadedOrLoading(AppImageUsage usage, int imageId) {
        switch (usage) {
            case ICON:
                return !mBitmapState.needsLoading(mBitmapDrawable);
            case PROMO_BADGE:
                return !mPromoBitmapState.needsLoading(mPromoBitmapDrawable);
            case SCREENSHOT:
                return areCollectionImagesLoadedOrLoading(getNumScreenshots(),
                        mScreenshotBitmapDrawables,
                        mScreenshotBitmapStates, imageId);
            case SCREENSHOT_THUMBNAIL:
                return areCollectionImagesLoadedOrLoading(getNumScreenshots(),
                        mScreenshotThumbBitmapDrawables,
                        mScreenshotThumbBitmapStates, imageId);
        }
        throw new IllegalStateException("Unknown image usage");
    }

    /**
     * @param numPossibleImagesForAsset the maximum possible number of images
     * @param drawables the collection of drawables to look at
     * @param drawableStates the drawable states
     * @param imageId the image to look at (-1 for all)
     * @return whether the images are all loaded or at least loading
     */
    private boolean areCollectionImagesLoadedOrLoading(int numPossibleImagesForAsset,
                                                       SparseArray<SoftReference<BitmapDrawable>> drawables,
                                                       SparseArray<BitmapState> drawableStates,
                                                       int imageId) {
        // With zero screenshots there is nothing to load, so both checks report true. Callers
        // therefore will not try to load an empty collection.
        if (numPossibleImagesForAsset == 0) {
            return true;
        } else if (drawableStates.size() <= 0) {
            return false;
        } else if (imageId != -1) {
            if (imageId < numPossibleImagesForAsset) {
                BitmapState drawableState = drawableStates.get(imageId);
                return drawableState != null &&
                        !drawableState.needsLoading(drawables.get(imageId));
            } else {
                return false;
            }
        } else {
            // Every index in 0..count-1 must have a state. A missing entry means loading was never
            // requested for that image, and it counts as not loaded.
            for (int i = 0; i < numPossibleImagesForAsset; ++i) {
                BitmapState drawableState = drawableStates.get(i);
                if (drawableState == null ||
                        drawableState.needsLoading(drawables.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @return whether all of the image(s) is loaded for usage and specified image ID
     */
    public boolean areBitmapsLoaded(AppImageUsage usage, int imageId) {
        switch (usage) {
            case ICON:
                return mBitmapState == BitmapState.LOADED && getBitmapDrawable(usage) != null;
            case PROMO_BADGE:
                return mPromoBitmapState == BitmapState.LOADED && getBitmapDrawable(usage) != null;
            case SCREENSHOT:
                return areCollectionImagesLoaded(
                        getNumScreenshots(),
                        mScreenshotBitmapDrawables,
                        mScreenshotBitmapStates, imageId);
            case SCREENSHOT_THUMBNAIL:
                return areCollectionImagesLoaded(
                        getNumScreenshots(),
                        mScreenshotThumbBitmapDrawables,
                        mScreenshotThumbBitmapStates, imageId);
        }

        throw new IllegalStateException("Unknown image usage");
    }

    /**
     * @param numPossibleImagesForAsset the maximum possible number of images
     * @param drawables the collection of drawables to look at
     * @param drawableStates the drawable states
     * @param imageId the image to look at (-1 for all)
     * @return whether the images are all loaded
     */
    private boolean areCollectionImagesLoaded(int numPossibleImagesForAsset,
            SparseArray<SoftReference<BitmapDrawable>> drawables,
            SparseArray<BitmapState> drawableStates,
            int imageId) {
        if (numPossibleImagesForAsset == 0) {
            return true;
        } else if (drawables.size() <= 0 || drawableStates.size() <= 0) {
            return false;
        } else if (imageId != -1) {
            if (imageId < numPossibleImagesForAsset) {
                BitmapDrawable drawable = drawables.get(imageId) == null ? null :
                        drawables.get(imageId).get();
                // Loaded means the state is LOADED and the soft reference still yields a drawable.
                // For example, with 3 screenshots and imageId 1, index 1 needs state LOADED and a
                // non-null drawable.
                return drawableStates.get(imageId) == BitmapState.LOADED && drawable != null;
            } else {
                return false;
            }
        } else {
            for (int i = 0; i < numPossibleImagesForAsset; ++i) {
                BitmapDrawable drawable = drawables.get(i) == null ? null : drawables.get(i).get();
                if (drawableStates.get(i) != BitmapState.LOADED || drawable == null) {
                    return false;
                }
            }
            return true;
        }
    }

    public int getNumScreenshots() {
        // This reads from the extended info proto. Screenshot-related methods that call it
        // therefore need extended info to be loaded.
        return getExtendedInfo().getInt(30);
    }

    /**
     * @return the formatted price for this asset, or null if it is free.
     */
    public String getPrice() {
        return mAssetProto.getString(6);
    }

    /**
     * Currently, the app only allows for free or paid assets.
     * @return whether free or paid.
     */
    public boolean isFree() {
        // A missing price string is the only marker of a free asset.
        return getPrice() == null;
    }

    /**
     * @return price in millionths of the currency unit.
     */
    public long getPriceMicros() {
        return mAssetProto.getLong(33);
    }

    /**
     * Returns whether this asset is currently refundable by the user.
     */
    public boolean isRefundable() {
        Date refundTimeoutTime = getRefundTimeoutTime();
        // Refundable only while the stored timeout lies in the future. Without purchase info, or
        // without a timeout, the result is false.
        return refundTimeoutTime != null && refundTimeoutTime.after(new Date());
    }

    /**
     * If a user has purchased this item. This is well-defined and will return true
     * even if the item has subsequently been uninstalled. In many cases, this may be
     * what is desired since this represents the user's action with respect to the
     * asset (regardless of whether it's still installed).
     */
    public boolean isOwnedByUser() {
        return hasPurchaseInfo();
    }

    /**
     * If a user has ever installed this asset before. Note that it is possible this
     * is true but the user never "purchased" the item.
     */
    public boolean isEverInstalledByUser() {
        // The server flag in extended info is checked first. Only a present true value
        // short-circuits; false falls through to the local checks.
        ProtoBuf extendedInfo = getExtendedInfo();
        if (extendedInfo != null) {
            if (extendedInfo.has(21)) {
                if (extendedInfo.getBool(21)) {
                    return true;
                }
            }
        }

        // Checks for a local record in any state that implies a past install. This covers assets
        // the server has not flagged as installed.
        for (LocalAssetInfo.AssetState state : EVER_INSTALLED_STATES) {
            LocalAsset localAsset = this.findMatchingLocalAsset(state);
            if (localAsset != null) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns how many ratings have been submitted for this asset
     * @return Number of ratings.
     */
    public int getNumRaters() {
        // The count is stored as a long and narrowed to int. An absent field reads as 0.
        return mAssetProto.has(8) ?
            (int) mAssetProto.getLong(8) : 0;
    }

    /**
     * @return the asset's ID of its owner.
     */
    public String getOwnerId() {
        return mAssetProto.getString(22);
    }

    /**
     * @return the name of the asset's owner.
     */
    public String getOwnerName() {
        return mAssetProto.getString(4);
    }

    /**
     * Category refers to a more specific category of application than an asset type.
     * For example: Games > Arcade.
     * @return category
     */
    public String getCategory() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null ? extendedInfo
            .getString(18) : null;
    }

    public long getRequiredInstallationSize() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null  ? extendedInfo
            .getLong(16) : 0;
    }

    public double getRating() {
        // The rating is stored as a string and parsed. An absent field reads as 0.0.
        return mAssetProto.has(7) ?
            Double.parseDouble(mAssetProto.getString(7))
            : 0.0;
    }

    public String getDownloadCount() {
        return getExtendedInfo().getString(23);
    }

    public String getVersion() {
        return mAssetProto.getString(5);
    }

    /**
     * @return the refund timeout if one is known for this asset, or null.
     */
    public Long getRefundTimeoutLong() {
        ProtoBuf purchaseInfo = getPurchaseInfo();
        return purchaseInfo != null &&
            purchaseInfo.has(11) ?
                purchaseInfo.getLong(
                        11) : null;
    }

    public Date getRefundTimeoutTime() {
        Long refundTimeout = getRefundTimeoutLong();
        // The stored timeout is taken as milliseconds since the epoch, as Date expects.
        return refundTimeout == null ? null : new Date(refundTimeout.longValue());
    }

    public int getNumPermissions() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null ? extendedInfo.getCount(
                15) : 0;
    }

    /**
     * Should always check {@link #getNumPermissions()} before fetching permissions.
     *
     * @param index the index of the permission to fetch.
     *
     * @return returns a String that corresponds to the ID of a {@link PermissionInfo} object.
     * You can fetch more detailed about each permission corresponding to each ID.
     */
    public String getApplicationPermissionId(int index) {
        // The index must be below getNumPermissions(); the extended info must be loaded.
        return getExtendedInfo().getString(
                15, index);
    }

    public List<String> getApplicationPermissions() {
        int numItems = getNumPermissions();
        List<String> itemList = new ArrayList<String>(numItems);
        for (int i = 0; i < numItems; i++) {
            itemList.add(getApplicationPermissionId(i));
        }
        return itemList;
    }

    /**
     * @return whether a newer version of this asset than the installed one is available.
     */
    public boolean isUpdate() {
        LocalAsset localAsset = findMatchingLocalAsset(LocalAssetInfo.AssetState.INSTALLED);
        int currentVersionCode;

        // Without a local INSTALLED record, the preinstalled system version is compared instead. A
        // non-system or missing package yields -1, and then no update is reported.
        if (localAsset != null) {
            currentVersionCode = localAsset.getVersionCode();
        } else {
            // Check if we have a system app
            currentVersionCode = getSystemAppVersion(VendingApplication.getVendingApplication());
            if (currentVersionCode == -1) {
                return false;
            }
        }

        boolean result = false;
        // An update exists only when the proto carries a version code strictly greater than the
        // installed one. Equal versions do not count.
        if (mAssetProto.has(25)) {
            int updateVersionCode = mAssetProto.getInt(25);
            if (currentVersionCode < updateVersionCode) {
                result = true;
            }
        }
        return result;
    }

    public boolean isForwardLocked() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null && extendedInfo.has(19) &&
            extendedInfo.getBool(19);
    }

    public boolean hasNextPurchaseRefundable() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null && extendedInfo.has(28);
    }

    public boolean isNextPurchaseRefundable() {
        ProtoBuf extendedInfo = getExtendedInfo();
        return extendedInfo != null &&
            extendedInfo.has(28) &&
            extendedInfo.getBool(28);
    }

    public String getApplicationPackageName() {
        return mAssetProto.getString(24);
    }

    /**
     * @return true if currently installed.
     */
    public boolean isInstalled() {
        LocalAsset localAsset = findMatchingLocalAsset(LocalAssetInfo.AssetState.INSTALLED);
        return localAsset != null;
    }

    /**
     * @return whether this asset can be installed, i.e. it is not filtered.
     */
    public boolean isInstallable() {
        return !isFiltered();
    }

    /**
     * @return whether this asset can currently be downloaded.
     */
    public boolean isDownloadable() {
        // With no local record the asset is always downloadable. Otherwise only the states listed
        // below allow a download.
        LocalAsset localAsset = findMatchingLocalAsset();
        if (localAsset == null) {
            return true;
        }

        LocalAssetInfo.AssetState state = localAsset.getState();
        return (state == LocalAssetInfo.AssetState.UNINSTALLED
                || state == LocalAssetInfo.AssetState.DOWNLOAD_FAILED
                || state == LocalAssetInfo.AssetState.INSTALL_FAILED
                || state == LocalAssetInfo.AssetState.UNINSTALL_FAILED
                || state == LocalAssetInfo.AssetState.DOWNLOAD_CANCELLED
                || state == LocalAssetInfo.AssetState.DOWNLOAD_CANCEL_PENDING
                || state == LocalAssetInfo.AssetState.DOWNLOAD_DECLINED);
    }

    public boolean isDownloading() {
        LocalAsset localAsset = findMatchingLocalAsset();
        if (localAsset == null) {
            return false;
        }

        LocalAssetInfo.AssetState state = localAsset.getState();
        return (state == LocalAssetInfo.AssetState.DOWNLOAD_PENDING
                || state == LocalAssetInfo.AssetState.DOWNLOADING);
    }

    public boolean isDownloadingOrInstalling() {
        LocalAsset localAsset = findMatchingLocalAsset();
        if (localAsset == null) {
            return false;
        }
        return (localAsset.getState().isDownloadingOrInstalling());
    }

    public boolean isUninstalling() {
        LocalAsset localAsset = findMatchingLocalAsset(LocalAssetInfo.AssetState.UNINSTALLING);
        return localAsset != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Id = ").append(getId());
        sb.append(", Type = ").append(getType());
        sb.append(", OwnerId = ").append(getOwnerId());
        sb.append(", OwnerName = ").append(getOwnerName());
        sb.append(", Title = ").append(getTitle());
        sb.append(", Description = ").append(getDescription());
        sb.append(", Price = ").append(getPrice());
        sb.append(", Size = ").append(getRequiredInstallationSize());
        sb.append(", Category = ").append(getCategory());
        sb.append(", DownloadCount = ").append(getDownloadCount());
        sb.append(", Rating = ").append(getRating());
        sb.append(", NumRaters = ").append(getNumRaters());
        sb.append(", isForwardLocked = ").append(isForwardLocked());
        sb.append(", NumScreenshots = ").append(getNumScreenshots());
        return sb.toString();
    }

    public ProtoBuf getProtoBuf() {
        return mAssetProto;
    }

    public String getUninstallActionLabel(Context context, boolean shortLabel) {
        // The short or long default label is chosen first. A refund label or an updated-system-app
        // label takes precedence over it.
        int stringId = shortLabel ?
                2131099802 :
                        2131099986;
        
        return isRefundable() ? context.getString(2131099987) :
            isUpdatedSystemApp(context) ? context.getString(
                    2131099803) :
                            context.getString(stringId);
    }

    /**
     * @return true unless the package is a system app that has not been updated.
     */
    public boolean canUninstall(Context context) throws PackageManager.NameNotFoundException {
        String pkgName = getApplicationPackageName();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
        // Only a system app that has never been updated is non-uninstallable. The lookup throws
        // for a package that is not present on the device.
        return !((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0);
    }

    /**
     * @return Returns the version number (versionCode) of the package if it is a system app,
     * or -1 otherwise.
     */
    private int getSystemAppVersion(Context context) {
        // get package manager
        final PackageManager pkgManager = context.getPackageManager();
        String packageName = getApplicationPackageName();
        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
            // The version is reported only for packages flagged as system apps. A missing package
            // is caught and also yields -1.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                PackageInfo pkgInfo = pkgManager.getPackageInfo(packageName, 0);
                return pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return -1;
    }

    /**
     * @return true if this application is an updated version of a system app,
     * false otherwise.
     */
    public boolean isUpdatedSystemApp(Context context) {
        boolean result = false;
        try {
            // get package manager
            final PackageManager pkgManager = context.getPackageManager();
            String packageName = getApplicationPackageName();
            ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public void updateToUninstalled() {
        // The database write runs on a background thread so the caller does not wait. The state
        // change is therefore not visible as soon as this returns.
        Thread localDbUpdator = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
                String assetId = getId();
                db.updateStateOfAsset(assetId,
                        LocalAssetInfo.AssetState.UNINSTALLED, null);
            }
        });
        localDbUpdator.start();
    }

    public boolean hasLaunchIntent(Context context) {
        return getLaunchIntent(context) != null;
    }

    public Intent getLaunchIntent(Context context) {
        String pkgName = getApplicationPackageName();
        return pkgName == null ? null : context.getPackageManager()
                .getLaunchIntentForPackage(pkgName);
    }

    /**
     * @return the permission info objects for this asset. This queries
     *      {@link PackageManager#getPermissionInfo(String, int)}
     *      for each permission ID this asset has.
     */
    public ArrayList<PermissionInfo> loadPermissionInfos(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<String> permissionIds = getApplicationPermissions();
        ArrayList<PermissionInfo> permissionInfos = new ArrayList<PermissionInfo>();
        // Permissions unknown to this device are skipped, so the result can hold fewer items than
        // getNumPermissions().
        for (String permissionId : permissionIds) {
            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionId, 0);
                if (permissionInfo != null) {
                    permissionInfos.add(permissionInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // skip if we don't know about the permission!
            }
        }
        return permissionInfos;
    }

    /**
     * @return whether it contains new permissions that might concern the user.
     */
    public boolean containsDangerousNewPermissions(Context context) {
        ArrayList<PermissionInfo> newPermissions = loadPermissionInfos(context);
        Set<String> oldPermissions = loadLocalAssetPermissions(context);

        for (PermissionInfo newPermission : newPermissions) {
            // Only dangerous permissions that the installed package did not already request count
            // as new. An empty old set makes every dangerous permission count as new.
            if (newPermission.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS &&
                    !oldPermissions.contains(newPermission.name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return the current set of permissions associated with the installed local asset.
     *     Returns an empty set if no installed local asset could be found.
     */
    private Set<String> loadLocalAssetPermissions(Context context) {
        LocalAsset localAsset = findMatchingLocalAsset(LocalAssetInfo.AssetState.INSTALLED);
        Set<String> oldPermissions = new HashSet<String>();
        // When there is no installed record or package name, the result is an empty set and never
        // null.
        if (localAsset != null && localAsset.getPackageName() != null) {
            PackageInfo packageInfo = localAsset.getPackageInfo();
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                for (String permissionId : packageInfo.requestedPermissions) {
                    oldPermissions.add(permissionId);
                }
            }
        }
        return oldPermissions;
    }
    
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
          packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch(PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo;
      }

    public boolean isAutoUpdateEnabled(Context context) {
        LocalAsset localAsset = findMatchingLocalAsset(LocalAssetInfo.AssetState.INSTALLED);
        if (localAsset == null) {
            return false;
        }
        LocalAssetInfo.AutoUpdateState autoUpdateState = localAsset.getAutoUpdateState();
        // DEFAULT resolves to enabled for system apps and disabled otherwise. An explicit setting
        // overrides this.
        if (autoUpdateState == LocalAssetInfo.AutoUpdateState.DEFAULT) {
            return localAsset.isSystemApp();
        } else {
            return autoUpdateState == LocalAssetInfo.AutoUpdateState.ENABLED;
        }
    }

    /**
     * @return whether this asset can be automatically updated.
     */
    public boolean canAutoUpdate(Context context) {
        // Evaluated in order of cost: the version check first, then the settings lookup, and the
        // permission queries last.
        return isUpdate() &&
           isAutoUpdateEnabled(context) &&
           !containsDangerousNewPermissions(context);
    }

    /**
     * Builds the intent to view information about this asset.
     *
     * @param activity the activity to associate the intent with
     */
    public Intent getViewInfoIntent(BaseActivity activity, int assetListResId) {
        Intent viewIntent =
            new Intent(Intent.ACTION_VIEW);
        viewIntent.setClass(activity, AssetInfoActivity.class);
        viewIntent.putExtra("assetid", getId());
        viewIntent.putExtra(
            "asset_package", this.getApplicationPackageName());
        Uri uri = activity.getReferrerUri(assetListResId);
        // A null referrer throws instead of producing an intent without one, so every info screen
        // launch carries a referrer.
        if (uri != null) {
            viewIntent.putExtra(
                "referrer", Uri.encode(uri.getQuery()));
        } else {
            throw new IllegalStateException(
                "Referrer URI must be non-null when you launch the asset info activity");
        }
        return viewIntent;
    }

    /**
     * Get intent with the referrerUri from the specified context.
     *
     * @param context where the intent is coming from.
     * @param referrerUri referrerUri to be associated with this query; must be non-null.
     */
    public Intent getViewInfoIntent(Context context, Uri referrerUri) {
        Intent viewIntent =
            new Intent(Intent.ACTION_VIEW);
        viewIntent.setClass(context, AssetInfoActivity.class);
        viewIntent.putExtra("assetid", getId());
        viewIntent.putExtra(
            "asset_package", this.getApplicationPackageName());
        if (referrerUri != null) {
            viewIntent.putExtra(
                "referrer", Uri.encode(referrerUri.getQuery()));
        } else {
            throw new IllegalStateException(
                "Referrer URI must be non-null when you launch the asset info activity");
        }
        return viewIntent;
    }

    /**
     * @return Intent that allows us to view information about the given asset, given a Context and
     * the asset's id.
     * @param referrerUri uri of the referring page.
     */
    public static Intent getViewAssetInfoIntent(Context context, String assetId, Uri referrerUri) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setClass(context, AssetInfoActivity.class);
        viewIntent.putExtra("assetid", assetId);

        // The package extra is added only when a local record exists for the id. Otherwise the
        // intent carries just the id and the referrer.
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        LocalAssetInfo localAssetInfo = db.getLocalAsset(assetId);
        if (localAssetInfo != null) {
            viewIntent.putExtra("asset_package",
                localAssetInfo.getPackageName());
        }

        if (referrerUri != null) {
            viewIntent.putExtra("referrer",
                Uri.encode(referrerUri.getQuery()));
        } else {
            throw new IllegalStateException(
                    "Referrer URI must be non-null when you launch the asset info activity");
        }
        return viewIntent;
    }

    public void insertDownloadPendingIntoLocalDb(
            Long expirationDate, String referringUri, String downloadDestination) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.insertDownloadPendingAsset(
            getId(), getApplicationPackageName(), null,
            getType().getValue(), isForwardLocked(),
            expirationDate, referringUri, downloadDestination);
    }
    
    public static void setStateById(String assetId, LocalAssetInfo.AssetState assetState) {
        setStateById(assetId, assetState, null, null);
    }

    public static void setStateById(String assetId,
            LocalAssetInfo.AssetState assetState, Long stateTime, Long contentLength) {

        // A null id is only logged; the update below still runs with it.
        if (assetId == null) {
            Log.d("assetId is null!");
        }
        
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.updateStateOfAsset(assetId, assetState, stateTime, contentLength);
    }

    public static void setSizeById(String assetId, int totalSize) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.updateSizeOfAsset(assetId, totalSize);
    }

    public static void setUriById(String assetId, Uri contentUri, String fileHash) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.updateContentUriOfAsset(assetId, contentUri, fileHash);
    }

    public static String getIdByPackageNameAndState(String packageName,
                   LocalAssetInfo.AssetState assetState) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        return db.getAssetForPackageName(packageName, assetState);
    }

    public static String[] getIdsByPackageNameAndSource(String packageName,
                                                        String referrerUrl) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        return db.getAssetsForPackageNameAndSource(packageName, referrerUrl);
    }

    public static void setRefundTimeoutByPackageName(String packageName, Long refundTimeout) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.updateRefundTimeoutOfAsset(packageName, refundTimeout);
    }

    public static List<LocalAssetInfo> getLocalInfoForAll() {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        return db.getLocalAssets(null, null, true);
    }
   
    /**
     * Queries by assetId and returns a LocalAssetInfo object
     */
    public static LocalAssetInfo getLocalInfoById(String assetId) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        return db.getLocalAsset(assetId);
    }
    
    /**
     * Queries by package name and version code and returns a LocalAssetInfo object
     */
    public static LocalAssetInfo getLocalInfoByPackageName(
        String packageName, int versionCode) {
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        return db.getLocalAssetByPackageName(packageName, versionCode);
    }

    public static void uninstallById(String assetId) {
        // Throws NullPointerException if there is no local record for this id.
        LocalAssetInfo localContent = getLocalInfoById(assetId);
        // Deletion is attempted only for INSTALLED records. The database is marked first, and the
        // observer records UNINSTALL_FAILED if the package manager reports failure.
        if (localContent.getState() == LocalAssetInfo.AssetState.INSTALLED) {
            LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
            db.uninstallAsset(assetId);
            PackageManager pm = ServiceLocator.getPackageManager();
            pm.deletePackage(localContent.getPackageName(),
                new Asset.RemoveAssetObserver(assetId), 0);
        }
    }

    /**
     * Snapshots the state of the local asset database at the time
     * the call is made, to be delivered by later local asset lookups.
     *
     * Note: This method must only be called from the main thread.
     */
    public void snapshotLocalState() {

        // The snapshot fields are written without locking. Limiting writers to the main thread
        // means two snapshots can never interleave their writes.
        MainThreadEnforcer.enforce();

        // The flag is cleared before the cached fields are refilled. While they are being
        // rewritten, lookups fall through to live queries instead of reading a half-updated pair.
        // It is set again only after both fields hold the new values.
        mSnapshotted = false;
        // The value from getLocalAsset is stored in mCachedExactLocalAsset, and the value from
        // findMatchingLocalAsset in mCachedLocalAsset.
        mCachedExactLocalAsset = getLocalAsset();
        mCachedLocalAsset = findMatchingLocalAsset();
        mSnapshotted = true;
    }

    /**
     * Gets the local asset that explicitly has this id. Returns null
     * if there is no entry by this id.
     */
    public LocalAsset getLocalAsset() {
        // Once a snapshot has been taken, every lookup returns the cached value and no longer
        // reflects database changes until the next snapshot. Nothing in this class clears
        // mSnapshotted.
        if (mSnapshotted) {
            return mCachedExactLocalAsset;
        } else {
            return LocalAsset.getById(getId());
        }
    }

    /**
     * Finds the local asset that matches this asset.
     * @return the matching asset or null if none was found.
     */
    public LocalAsset findMatchingLocalAsset() {
        if (mSnapshotted) {
            return mCachedLocalAsset;
        } else {
            LocalAsset localAsset = getLocalAsset();
            if (localAsset != null) {
                return localAsset;
            }

            // Falls back to any record for the package, whatever its state. A null state is passed
            // to mean "no state filter".
            return LocalAssetCache.get().getByPackageName(
                    this.getApplicationPackageName(), null);
        }
    }

    /**
     * @return the first record we have for the matching package (if exists) in the given
     * state. Prefers exact match to the local ID. Returns null if no matching record is found.
     */
    public LocalAsset findMatchingLocalAsset(LocalAssetInfo.AssetState state) {
        // In snapshot mode only the single cached record is checked against the state. The
        // package-name fallback used in live mode is not consulted, so the result can be null here
        // where a live lookup would find a match.
        if (mSnapshotted) {
            return mCachedLocalAsset != null && mCachedLocalAsset.getState() == state ?
                    mCachedLocalAsset : null;
        } else {
            // In live mode, the record stored under this asset's own id wins when its state
            // matches. Otherwise the first record for the package name in that state is returned,
            // which may carry a different asset id.
            LocalAsset localAsset = getLocalAsset();
            if (localAsset != null && localAsset.getState() == state) {
                return localAsset;
            }

            return LocalAssetCache.get()
                .getByPackageName(this.getApplicationPackageName(), state);
        }
    }

    public static void invalidateById(String assetId) {
        // A new service instance is created on each call; no state is kept here.
        AssetService assetService = new AssetService();
        assetService.invalidateById(assetId);
    }
    
}
