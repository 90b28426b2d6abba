/*
 * Shows a paged list of assets filtered by the launching intent's type, sort order, view filter,
 * category and ranking, with promoted assets above it. onCreate reads the intent, adds the header
 * views and starts InitialLoadAction, which fetches categories, picks the promoted ids in
 * displayResults, and in landscape chains a carousel bitmap action ahead of the asset lookup. The
 * list stays hidden behind the loading view until both the asset lookup and the promo load have
 * set their flags. Paging asks for chunks of 10, and a short chunk ends further loading.
 */
package com.market.market11;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.market.market11.PromotedAssetSwitcherAdapter.PromotedAssetData;
import com.market.market11.api.AssetService;
import com.market.market11.api.GetCategoriesService;
import com.market.market11.api.GetImageService;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetCategoriesResponse;
import com.market.market11.model.GetCategoriesResponse.Category;
import com.market.market11.util.Util;
import com.market.market11.velvet.CarouselView;
import com.market.market11.velvet.LandscapeOverlappingLayout;
import com.market.market11.velvet.OverlappingLayout;
import com.market.market11.velvet.PortraitOverlappingLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity for filtered lists.
 */
public class FilteredAppListActivity extends AssetListActivity
        implements View.OnClickListener,
        PromotedAssetSwitcherAdapter.InitialLoadListener {

    /**
     * Taken from the "sort" extra through getSortOrder.
     */
    protected AssetRequest.SortOrderType mSortOrder;
    private AssetRequest.ViewFilterType mViewFilter;
    private String mCategoryId;
    private PromotedAppViewSwitcher mPromotedAppViewSwitcher;
    private View mEmptyPaddingHeaderView;

    /**
     * Optional; it is copied into each AssetRequest only when non-null.
     */
    private String mRankingType;

    //True if more assets can be loaded from server
    private boolean mHasMoreAssets;
    /**
     * Written in onPause and onResume and read in notifyInitialLoadComplete, always under the
     * activity's own lock, so the switcher's load callback cannot restart cycling after the
     * activity has paused.
     */
    private boolean mActivityPaused = false;
    /**
     * Adapter count taken in getAssetRequest and compared in onLookupAssetsComplete to learn how
     * many assets the last request added.
     */
    private int mNumAssetsBeforeRequest;
    /**
     * Set when the first promo could not be preloaded from cache; prepareRequest queues its fetch
     * and then clears it.
     */
    private String mPromotedAssetIdToLoad = null;
    /**
     * Both completion flags must be true before showListView reveals the main content.
     */
    private boolean mAssetsLookupComplete = false;
    private boolean mPromoInitialLoadComplete = false;

    private PromotedAssetSwitcherAdapter mPromotedAssetSwitcherAdapter;
    /**
     * Stays null until loadPromosForSubCategory runs, so null after displayResults means no
     * top-level category matched the asset type.
     */
    private List<String> mPromotedList;
    /**
     * Created only for landscape layouts with a non-empty promo list; onResume restarts it when it
     * exists.
     */
    private GetPromotedBitmapsAction mCarouselAction;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();

        // Get list of apps to display
        mAssetType = AssetTypeData.getAssetForMimeType(intent.getType()).getAssetType();
        mSortOrder = getSortOrder(intent);
        int val = intent.getIntExtra("view_filter",
                AssetRequest.ViewFilterType.ALL.getValue());
        // Defaults to ALL when the intent carries no "view_filter" extra.
        mViewFilter = AssetRequest.ViewFilterType.valueOf(val);
        mCategoryId = intent.getStringExtra("asset_category_id");
        mRankingType = intent.getStringExtra("ranking_type");

        // Assumed true until a request returns fewer than a full chunk.
        mHasMoreAssets = true;

        mPromotedAppViewSwitcher = new PromotedAppViewSwitcher(this, mHandler);
        mPromotedAppViewSwitcher.setOnClickListener(this);
        // Prevent click events from being sent to the individual apps in the view switcher
        mPromotedAppViewSwitcher.setClickable(false);
        mPromotedAppViewSwitcher.setFocusable(false);
        // Added as a selectable header, so taps reach onItemClick even though the switcher itself
        // is not clickable.
        mListView.addHeaderView(mPromotedAppViewSwitcher, null, true);

        // For portrait layouts, pad the top of the carousel relative to the bottom
        // based on the real height of the ViewSwitcher.
        // TODO: This image of a shadow can be a bit odd, consider using a real shadow.
        View carouselContainer = getWindow().getContainer().findViewById(R.id.carousel_container);
        // Portrait only: the carousel is padded against the switcher, and a zero-height,
        // non-selectable strip header is added so showListWithoutPromos can move the padding onto
        // it once the switcher is removed.
        if (carouselContainer instanceof PortraitOverlappingLayout) {
            ((OverlappingLayout) carouselContainer).setCarouselPadder(mPromotedAppViewSwitcher);
            mEmptyPaddingHeaderView = new ImageView(getContext());
            mEmptyPaddingHeaderView.setBackgroundResource(R.drawable.status_strip);
            mEmptyPaddingHeaderView.setLayoutParams(
                    new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0));
            mListView.addHeaderView(mEmptyPaddingHeaderView, null, false);
        }


        super.finishSetup();

        // Start the initial loading.
        InitialLoadAction startAction = new InitialLoadAction(this);
        // A cached category response is displayed at once, before the action chain runs; the chain
        // is told whether this is a fresh start (no saved state).
        startAction.tryLoadFromCacheAndDisplay();
        setAutoStartAction(startAction);
        startSetupActionChain(icicle == null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        synchronized (this) {
            mActivityPaused = false;
            // Cycling and the carousel action are restarted under the same lock that
            // notifyInitialLoadComplete uses.
            mPromotedAppViewSwitcher.startCycling();
            if (mCarouselAction != null) {
                mCarouselAction.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (this) {
            mActivityPaused = true;
        }
        // The paused flag is already set, so a late load callback will not restart cycling after
        // this stop.
        mPromotedAppViewSwitcher.stopCycling();

        // Reset the carousel image source.
        CarouselView carousel = (CarouselView) getWindow().getContainer().findViewById(
                R.id.carousel);
        if (carousel != null) {
            carousel.reset();
        }
    }

    @Override
    public void onClick(View v) {
        // Both click paths end in handlePromotedAppClick, which opens the switcher's current
        // asset.
        if (v == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
        }
    }

    @Override
    public void onItemClick(AdapterView av, View v, int position, long id) {
        if (v == mPromotedAppViewSwitcher) {
            handlePromotedAppClick();
        } else {
            super.onItemClick(av, v, position, id);
        }
    }

    private void handlePromotedAppClick() {
        // Null when the switcher has no current asset; then the click does nothing.
        String promotedAssetId = mPromotedAppViewSwitcher.getCurrentAssetId();
        if (promotedAssetId != null) {
            Intent intent = Asset.getViewAssetInfoIntent(this, promotedAssetId,
                AssetInfoActivity.getReferrer("promoted", null, null, -1).build());
            startActivity(intent);
        }
    }

    private static AssetRequest.SortOrderType getSortOrder(Intent intent) {
        String sortOrderParam = intent.getStringExtra("sort");
        // Any missing or unknown value falls back to POPULAR: "newest" gives NEWEST, while "top"
        // or null give POPULAR.
        return ("popular".equals(sortOrderParam)) ? AssetRequest.SortOrderType.POPULAR :
               ("newest".equals(sortOrderParam)) ? AssetRequest.SortOrderType.NEWEST :
                AssetRequest.SortOrderType.POPULAR;
    }

    /**
     * Get Params for Assets Orders
     */
    @Override
    public AssetRequest getAssetRequest() {
        // Snapshot taken before the request; for example 20 items here, with the request asking
        // for 10 more starting at mStartIndex.
        mNumAssetsBeforeRequest = mAssetAdapter.getCount();

        AssetRequest assetRequest = new AssetRequest();
        assetRequest.setAssetType(mAssetType);
        assetRequest.setSortOrder(mSortOrder);
        assetRequest.setViewFilter(mViewFilter);
        assetRequest.setStartIndex(mStartIndex);
        // This chunk size must match the 10 checked in onLookupAssetsComplete.
        assetRequest.setNumEntries(10L);

        if (mCategoryId != null) {
            assetRequest.setCategoryId(mCategoryId);
        }
        if (mRankingType != null) {
            assetRequest.setRankingType(mRankingType);
        }
        return assetRequest;
    }

    @Override
    public void onLookupAssetsComplete() {
        //More assets may exist only if a full chunk was returned
        mHasMoreAssets =
                (mAssetAdapter.getCount() - mNumAssetsBeforeRequest
                        == 10);
        mAssetsLookupComplete = true;
        // The list may still stay hidden here if the promo load has not finished.
        showListView();
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return true;
    }

    private void showListView() {
        // Each flag is set by a different path, so whichever finishes last reveals the content.
        if (mPromoInitialLoadComplete && mAssetsLookupComplete) {
            findViewById(R.id.main_content).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_content).setVisibility(View.GONE);
        } else {
            // Main view hidden while loading.
            findViewById(R.id.main_content).setVisibility(View.GONE);
            findViewById(R.id.loading_content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void checkToLoadMore(int firstVisibleItem, int visibleItemCount) {
        // A zero sum means nothing is visible yet, so no paging check is made.
        if (firstVisibleItem + visibleItemCount != 0) {
            int numAssetsInList = mAssetAdapter.getCount();
            int lastVisibleItemPosition = firstVisibleItem + visibleItemCount;
            if (Util.needLoadMore(lastVisibleItemPosition, numAssetsInList, Integer.MAX_VALUE)) {
                // Even when the scroll position calls for more, loadMore runs only while the last
                // chunk was full.
                if (mHasMoreAssets) {
                    mAssetPageLoader.loadMore();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void prepareRequest() {
        // The promo fetch is queued after the base request preparation, on the same request
        // manager.
        super.prepareRequest();
        // If we still have a promotedAssetIdToLoad...
        if (mPromotedAssetIdToLoad != null) {
            // ...then go get it.
            AssetService promoAssetService = new AssetService(mRequestManager,
                    ServiceLocator.getCacheManager());
            GetImageService imageService = new GetImageService(mRequestManager,
                    mPromotedAssetSwitcherAdapter);
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mPromotedAssetIdToLoad);
            // The badge image and the extended asset details are both delivered to the switcher
            // adapter.
            imageService.getImage(mPromotedAssetIdToLoad,
                    Asset.AppImageUsage.PROMO_BADGE, -1);
            assetRequest.setRetrieveExtendedInfo(true);
            promoAssetService.queueGetAssets(assetRequest, mPromotedAssetSwitcherAdapter);
            // Cleared so later prepareRequest calls do not queue the same promo again.
            mPromotedAssetIdToLoad = null; // No need to reload now.
        }
    }

    /**
     * Action that loads initial data for this screen.
     */
    private class InitialLoadAction extends CacheCheckingBaseAction {
        private GetCategoriesService mCategoryService = new GetCategoriesService(mRequestManager);

        public InitialLoadAction(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void prepare() {

            mCategoryService.queueRequest();
        }

        @Override
        public boolean isLoadedFromCache() {
            // A cached category response counts as loaded from cache.
            return mCategoryService.hasResponse();
        }

        @Override
        public BaseAction getSubAction() {
            // In portrait, or with no promos, the asset lookup runs directly; in landscape with
            // promos the carousel action runs first and hands off to the lookup as its default
            // sub-action.
            BaseAction assetLookupAction = getLookupAssetsActionToRestart();
            View carouselContainer = getWindow().getContainer().findViewById(R.id.carousel_container);
            // mPromotedList is assigned only in loadPromosForSubCategory, so it is still null here
            // when displayResults found no matching top-level category.
            if ((carouselContainer instanceof LandscapeOverlappingLayout)
                    && mPromotedList != null && !mPromotedList.isEmpty()) {
                mCarouselAction = new GetPromotedBitmapsAction(
                        FilteredAppListActivity.this,
                        (CarouselView) getWindow().getContainer().findViewById(R.id.carousel),
                        mPromotedList, 0);
                mCarouselAction.setDefaultSubAction(assetLookupAction);
                assetLookupAction = mCarouselAction;
            }
            return assetLookupAction;
        }

        @Override
        protected void displayResults() {
            // Set up the promotion switcher.
            GetCategoriesResponse categories = mCategoryService.getResponse();
            // A null response is treated like having no promos.
            if (categories != null) {
                // Only use the first top-level category matching this asset type.
                List<Category> topCatList = categories.getTopLevelCategories();
                for (Category topCat : topCatList) {
                    if (topCat.getAssetType() == mAssetType.getValue()) {
                        loadPromosForSubCategory(topCat, mCategoryId);
                        break;
                    }
                }
            }
            // Covers both a missing category response and no top-level category matching the asset
            // type.
            if (mPromotedList == null) {
                // No promos for this asset type, so the list need not wait for the switcher.
                showListWithoutPromos();
            }
        }

        private void showListWithoutPromos() {
            // Don't display the promotions view switcher.
            mListView.removeHeaderView(mPromotedAppViewSwitcher);
            // With no promos to wait for, showListView depends only on the asset lookup.
            mPromoInitialLoadComplete = true;
            // Let the carousel pad against the empty header instead.
            View container = getWindow().getContainer()
                    .findViewById(R.id.carousel_container);
            // Padding moves from the removed switcher onto the empty strip header.
            if (container instanceof OverlappingLayout) {
                ((OverlappingLayout) container)
                        .setCarouselPadder(mEmptyPaddingHeaderView);
            }
            showListView();
        }

        private void loadPromosForSubCategory(Category topLevel, String subCategoryName) {
            // Check sub-categories for a match on ID.
            List<Category> subCatList = topLevel.getSubCategories();
            // Starts empty, so when no subcategory matches, the empty check below shows the list
            // without promos.
            mPromotedList = new LinkedList<String>();
            for (Category subCat : subCatList) {
                // With no category id requested, the match is the subcategory whose own id is
                // null.
                if (subCategoryName == null) {
                    // This is the "top category".
                    // For that, get the base level category, which has a null category name.
                    if (subCat.getCategoryId() == null) {
                        // Add the promoted list for this subcategory.
                        mPromotedList = getFilteredPromotedAssets(subCat);
                        break;
                    }
                } else {
                    if (subCategoryName.equals(subCat.getCategoryId())) {
                        // Add the promoted list for this subcategory.
                        mPromotedList = getFilteredPromotedAssets(subCat);
                        break;
                    }
                }
            }
            // Empty either because no subcategory matched or because the filtered promo list for
            // it is empty.
            if (mPromotedList.isEmpty()) {
                showListWithoutPromos();
            } else {
                // For landscape layout, the view switcher is not shown in the list,
                // so no data is loaded into it.
                View carouselContainer = getWindow().getContainer()
                        .findViewById(R.id.carousel_container);
                // In landscape the carousel shows the promos, so the switcher is dropped and the
                // promo flag is set at once.
                if (carouselContainer instanceof LandscapeOverlappingLayout) {
                    mListView.removeHeaderView(mPromotedAppViewSwitcher);
                    mPromoInitialLoadComplete = true;
                } else {
                    // In portrait this activity is passed as the adapter's InitialLoadListener, so
                    // notifyInitialLoadComplete sets the promo flag once the first promo is ready.
                    mPromotedAssetSwitcherAdapter =
                            new PromotedAssetSwitcherAdapter(mPromotedList,
                                    FilteredAppListActivity.this, mHandler);
                    mPromotedAppViewSwitcher.setAdapter(mPromotedAssetSwitcherAdapter);

                    // Fall back to loading the first promo from the server.
                    if (!mPromotedAssetSwitcherAdapter.attemptToPreloadFromCache(
                            0, mRequestManager)) {
                        // Only the first id is queued for the server, through prepareRequest.
                        mPromotedAssetIdToLoad = mPromotedList.get(0);
                    }
                }
            }
        }

        private List<String> getFilteredPromotedAssets(Category subCat) {
            List<String> retList;

            // See what the view filter is, then use the appropriate promoted list.
            switch (mViewFilter) {
                case FREE:
                    retList = subCat.getPromotedAssetsFree();
                    break;
                case PAID:
                    retList = subCat.getPromotedAssetsPaid();
                    break;
                default:  // including ALL
                    // If the new promotions list is empty, merge the
                    // individually filtered lists.
                    List<String> allPromotedList = subCat.getPromotedAssetsNew();
                    if (allPromotedList.isEmpty()) {
                        // A fresh list keeps the merge from adding into the list returned by
                        // getPromotedAssetsNew.
                        allPromotedList = new ArrayList<String>();
                        allPromotedList.addAll(subCat.getPromotedAssetsPaid());
                        allPromotedList.addAll(subCat.getPromotedAssetsFree());
                    }
                    retList = allPromotedList;
                    break;
            }

            return retList;
        }
    }

    @Override
    public void notifyInitialLoadComplete(PromotedAssetData promoData) {
        // Start the cycling once the view is ready.
        synchronized (this) {
            // Don't start cycling if not visible.
            if (!mActivityPaused) {
                // When paused, cycling is left off here and onResume starts it later.
                mPromotedAppViewSwitcher.startCycling();
            }
        }
        // Set even while paused, so the list is revealed once assets have also loaded.
        mPromoInitialLoadComplete = true;
        showListView();
    }

    @Override
    public Uri getReferrerUri(int rowIndex) {
        // The row index goes into the referrer together with the launching intent's "referrer"
        // extra.
        return AssetInfoActivity.getReferrer("filtered",
                getIntent().getStringExtra("referrer"), null, rowIndex).build();
    }
}
