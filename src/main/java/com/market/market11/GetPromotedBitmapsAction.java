/*
 * Loads promoted carousel entries in batches of ten IDs. prepare queues one asset-metadata request
 * for the window [mStartIndex, mEndIndex) and one promo-badge image request per ID in it, and
 * their callbacks fill mPromotedDatas at position minus mStartIndex. displayResults drops slots
 * lacking either an asset or a bitmap, adds the number dropped to mSkippedCount and hands the rest
 * to the carousel. getSubAction then chains a fresh action for the next ten IDs, carrying the
 * skipped count forward, until the list is exhausted, after which the default sub-action runs.
 */
package com.market.market11;

import android.view.View;

import com.market.market11.api.AssetService;
import com.market.market11.api.GetImageService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetImageRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.util.Log;
import com.market.market11.velvet.CarouselView;

import java.lang.ref.SoftReference;
import java.util.List;

public class GetPromotedBitmapsAction extends BaseActivity.BaseAction {

    private final CarouselView mCarousel;
    int mStartIndex;
    int mEndIndex;
    List<String> mPromotedList;
    CarouselView.ThumbnailAssetData[] mPromotedDatas;
    private BaseActivity.BaseAction mDefaultSubAction;

    /**
     * Running total of entries dropped by this batch and every earlier one, passed through the
     * private constructor; the carousel's tail is trimmed by this amount once the final batch is
     * shown.
     */
    int mSkippedCount;

    /**
     * @param baseActivity the activity into which results will be reported
     * @param carousel the Carousel View to populate
     * @param promotedList the list of app IDs to display
     * @param startPosition the starting position into the full list
     */
    public GetPromotedBitmapsAction(BaseActivity baseActivity, CarouselView carousel,
            List<String> promotedList, int startPosition) {
        this(baseActivity, carousel, promotedList, startPosition, 0);
    }

    private GetPromotedBitmapsAction(BaseActivity baseActivity, CarouselView carousel,
            List<String> promotedList, int startPosition, int skippedCount) {
        super(baseActivity);
        mCarousel = carousel;
        // Runs for every action in the chain, so each continuation rebinds the same carousel to
        // its activity.
        mCarousel.setBaseActivity(baseActivity);
        mPromotedList = promotedList;
        mStartIndex = startPosition;
        mSkippedCount = skippedCount;
    }

    @Override
    public void prepare() {
        // Returning here leaves mPromotedDatas null, so displayResults skips loading and only
        // reveals the See All link.
        if (mPromotedList == null || mPromotedList.isEmpty()) {
            return;
        }

        // Fetch at most 10 apps per action
        mEndIndex = Math.min(mPromotedList.size(), mStartIndex + 10);
        // Example: with 23 IDs and a start of 20, mEndIndex is min(23, 30) = 23, giving three
        // slots. Slots are created up front so the callbacks can set fields directly and
        // displayResults can tell failures by null fields.
        mPromotedDatas = new CarouselView.ThumbnailAssetData[mEndIndex - mStartIndex];
        for (int i = mStartIndex; i < mEndIndex; ++i) {
            mPromotedDatas[i - mStartIndex] = new CarouselView.ThumbnailAssetData();
        }

        AssetRequest assetRequest = new AssetRequest();
        for (int i = mStartIndex; i < mEndIndex; ++i) {
            assetRequest.addAssetId(mPromotedList.get(i));
        }
        RequestManager requestManager = mBaseActivity.getRequestManager();
        AssetService assetService =
                new AssetService(requestManager, ServiceLocator.getCacheManager());
        assetService.queueGetAssets(assetRequest, new AssetService.GetAssetsReceiver() {
            @Override
            public void onGetAssetsResponse(List<Asset> fetchedAssets,
                    List<Asset> correctedAssets) {
                for (Asset asset : fetchedAssets) {
                    // indexOf returns the first matching position, or -1 for an ID not in the
                    // list, which the range check rejects; a duplicated ID therefore only fills
                    // its first slot.
                    Integer assetIndex = mPromotedList.indexOf(asset.getId());
                    if (assetIndex >= mStartIndex && assetIndex < mEndIndex) {
                        CarouselView.ThumbnailAssetData assetData = mPromotedDatas[assetIndex - mStartIndex];
                        assetData.mAsset = asset;
                    }
                }
            }
        });
        GetImageService getImageService =
                new GetImageService(requestManager, new GetImageService.GetImageReceiver() {
            @Override
            public void onGetImageResponse(GetImageRequest request, GetImageResponse response) {
                Integer assetIndex = mPromotedList.indexOf(request.getAssetId());
                if (assetIndex >= mStartIndex && assetIndex < mEndIndex) {
                    if (assetIndex - mStartIndex < mPromotedDatas.length) {
                        CarouselView.ThumbnailAssetData assetData = mPromotedDatas[assetIndex - mStartIndex];
                        assetData.mBitmapRef = new SoftReference<>(response.getImage());
                    }
                }
            }
        });
        for (int i = mStartIndex; i < mEndIndex; ++i) {
            getImageService.getImage(mPromotedList.get(i),
                    Asset.AppImageUsage.PROMO_BADGE, 0 /* preferredSize */);
        }
    }

    @Override
    protected void displayResults() {
        // Null only when prepare returned early for an empty or null list.
        if (mPromotedDatas != null) {
            for (int i = mStartIndex; i < mEndIndex; i++) {
                CarouselView.ThumbnailAssetData assetData = mPromotedDatas[i - mStartIndex];
                if (assetData.mAsset == null) {
                    Log.w("Failed fetching asset for assetID = " + mPromotedList.get(i));
                } else if (assetData.mBitmapRef == null) {
                    Log.w("Failed fetching bitmap for assetID = " + mPromotedList.get(i));
                }
            }
            // Must come after the logging loop, because compaction removes failed slots and shifts
            // the rest, after which i - mStartIndex no longer lines up with mPromotedList.get(i).
            compactPromotedData();
            if (mPromotedDatas.length > 0) {
                // The first batch sizes the carousel from the full list; later batches only add
                // their compacted entries.
                if (mStartIndex == 0) {
                    mCarousel.initializeAndLoad(mPromotedList.size(), mPromotedDatas);
                } else {
                    mCarousel.load(mPromotedDatas);
                }
            }
            // Trimming waits for the last batch, when the total dropped is final. Example: 23 IDs
            // with 2 failures in the first batch and 1 in the third give mSkippedCount = 3, so
            // three trailing places are trimmed.
            if (mSkippedCount > 0 && mEndIndex == mPromotedList.size()) {
                mCarousel.trimTrailing(mSkippedCount);
            }
        }

        // Make the See All link visible. This may be repeated unnecessarily
        // for subsequent actions, but that does no harm.
        mCarousel.findViewById(R.id.all_featured).setVisibility(View.VISIBLE);
    }

    /**
     * @see CarouselView.ThumbnailAssetData
     *
     * Remove data elements from mPromotedData where we don't have bitmaps or Asset objects that
     * were successfully retrieved.
     */
    private void compactPromotedData() {
        // First pass counts failures so the compacted array can be sized exactly.
        int failedElements = 0;
        for (CarouselView.ThumbnailAssetData data : mPromotedDatas) {
            if (data.mAsset == null || data.mBitmapRef == null) {
                failedElements += 1;
            }
        }

        // If nothing failed, we don't need to do anything
        if (failedElements == 0) {
            return;
        }

        CarouselView.ThumbnailAssetData[] newArray =
                new CarouselView.ThumbnailAssetData[mPromotedDatas.length - failedElements];
        int index = 0;
        for (CarouselView.ThumbnailAssetData data : mPromotedDatas) {
            if (data.mAsset == null) {
                // TODO: pass back somehow a list of apps that failed?
                    continue;
            }
            if (data.mBitmapRef == null) {
                // TODO: handle this somehow other than logprint?
                continue;
            }
            newArray[index++] = data;
        }

        // Added to the count inherited from earlier batches rather than replacing it.
        mSkippedCount += failedElements;
        mPromotedDatas = newArray;
    }

    public void setDefaultSubAction(BaseActivity.BaseAction defaultSubAction) {
        mDefaultSubAction = defaultSubAction;
    }

    @Override
    protected BaseActivity.BaseAction getSubAction() {
        // The next window starts ten further on, matching the batch size in prepare; the default
        // sub-action is handed to the continuation so it runs only after the last batch.
        if (mEndIndex < mPromotedList.size()) {
            GetPromotedBitmapsAction continuationAction = new GetPromotedBitmapsAction(mBaseActivity,
                    mCarousel, mPromotedList, mStartIndex + 10, mSkippedCount);
            continuationAction.setDefaultSubAction(mDefaultSubAction);
            return continuationAction;
        }
        return mDefaultSubAction;
    }
}
