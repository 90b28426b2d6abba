/*
 * Shows the carrier's banner above a paged list of the carrier channel's apps. Loading runs as a
 * chain. A banner action first tries cached carrier info, then fetches it and hands off to an apps
 * action. That action requests pages of ten, starting at the adapter's current count. After each
 * page the count delta decides whether more exist, and scrolling triggers loadMore only while that
 * flag is set. Tapping the banner opens the asset browser with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.market.market11;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.market.market11.api.GetCarrierInfoService;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.GetCarrierInfoResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Util;

/**
 * Activity to show the carrier banner and the apps of the carrier channel.
 */
public class CarrierChannelActivity extends AssetListActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Adapter count captured just before each page request, so displayResults can tell how many
     * items that page added.
     */
    private int mNumAssetsBeforeRequest;
    /**
     * True only when the last page filled all ten slots; a short page stops further loading.
     */
    private boolean mHasMoreAssets;

    private ImageView mCarrierBanner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setupSlimTitleBar(null, true);

        mCarrierBanner = (ImageView)findViewById(R.id.carrier_banner);
        mCarrierBanner.setOnClickListener(this);

        FrameLayout emptyListView = (FrameLayout) findViewById(R.id.list_empty);
        TextView emptyLabel = (TextView) emptyListView.findViewById(R.id.empty_label);
        emptyLabel.setText(R.string.carrier_no_apps);
        mListView.setEmptyView(emptyListView);
        // Hides the inherited no-assets view, so only the carrier-specific empty label appears for
        // an empty list.
        mNoAssetsView.setVisibility(View.GONE);

        super.finishSetup();

        ((GetCarrierBannerAction)mAssetPageLoader).tryLoadFromCacheAndDisplay();

        startSetupActionChain(icicle == null);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.carrier_channel_activity);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mAssetAdapter.reloadLocalAssetInfo(null);
    }

    @Override
    public void onClick(View v) {
        if (v == mCarrierBanner) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClass(this, AssetBrowserActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState newState) {
    }

    @Override
    public Uri getReferrerUri(int position) {
        return AssetInfoActivity.getReferrer(
                "carrierchannel", null, null, position).build();
    }

    @Override
    public AssetRequest getAssetRequest() {
        AssetRequest request = new AssetRequest();
        request.setRetrieveCarrierChannel(true);
        // Starting at the current count makes each call ask for the next page: with 20 items
        // shown, entries 20 to 29 are requested.
        request.setStartIndex(mAssetAdapter.getCount());
        // This page size must match the page-full check in GetCarrierAppsAction.displayResults,
        // which compares against 10.
        request.setNumEntries(10L);
        return request;
    }

    @Override
    protected PaginationAwareAction createPaginationAwareAction() {
        return new GetCarrierBannerAction(this);
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return false;
    }

    @Override
    public void onLookupAssetsComplete() {
    }

    @Override
    protected void checkToLoadMore(int firstVisibleItem, int visibleItemCount) {
        // Besides the helper's check, a page loads only if the last page was full and the list is
        // scrolled past its first item.
        if (Util.needLoadMore(firstVisibleItem + visibleItemCount, mAssetAdapter.getCount(),
                2147483647L) &&
                mHasMoreAssets &&
                firstVisibleItem > 0) {
            mAssetPageLoader.loadMore();
        }
    }

    private class GetCarrierBannerAction extends PaginationAwareAction {
        private GetCarrierInfoService mCarrierInfoService;
        private GetCarrierAppsAction mAppsAction;

        public GetCarrierBannerAction(BaseActivity baseActivity) {
            super(baseActivity);
            mCarrierInfoService = new GetCarrierInfoService(mRequestManager);
        }

        @Override
        public void prepare() {
            mCarrierInfoService.queueRequest();
        }

        /**
         * Marks the cache attempt, queues the banner request and runs it from cache only. If a
         * cached response exists, the banner shows before the network chain starts in onCreate.
         */
        private void tryLoadFromCacheAndDisplay() {
            setTriedLoadFromCache(true);
            prepare();
            mActionRequestManager.doRequestsFromCache(false);
            boolean loadedFromCache = isLoadedFromCache();
            setLoadedFromCache(loadedFromCache);
            if (loadedFromCache) {
                displayResults();
            }
        }

        private boolean isLoadedFromCache() {
            return mCarrierInfoService.hasResponse();
        }

        @Override
        protected void displayResults() {
            GetCarrierInfoResponse response = mCarrierInfoService.getResponse();
            Bitmap banner = response.getCarrierBanner();
            View carrierTitle = findViewById(R.id.carrier_title);
            mCarrierBanner.setImageBitmap(banner);
            carrierTitle.setVisibility(View.VISIBLE);
        }

        @Override
        protected BaseAction getSubAction() {
            // A fresh apps action is built each time the chain asks for one, and kept so loadMore
            // can forward paging to it.
            mAppsAction = new GetCarrierAppsAction(mBaseActivity);
            return mAppsAction;
        }

        @Override
        public void loadMore() {
            mAppsAction.loadMore();
        }
    }

    private class GetCarrierAppsAction extends PaginationAwareAction {
        public GetCarrierAppsAction(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        public void prepare() {
            // Recorded before queueing, so the delta in displayResults counts only this page.
            mNumAssetsBeforeRequest = mAssetAdapter.getCount();
            AssetRequest request = getAssetRequest();
            mAssetService.queueGetAssets(request, mAssetAdapter);
        }

        @Override
        protected void displayResults() {
            // Example: 10 items before and 17 after gives 7 returned, so mHasMoreAssets becomes
            // false and scrolling stops requesting pages.
            int numAssetsReturned = mAssetAdapter.getCount() - mNumAssetsBeforeRequest;
            mHasMoreAssets = numAssetsReturned == 10;
            mAssetAdapter.notifyDataSetChanged();
            showListView();
        }

        @Override
        protected void displayWaitingUi() {
            super.displayWaitingUi();
            showLoadingFooter();
        }

        @Override
        protected void hideWaitingUi() {
            super.hideWaitingUi();
            hideLoadingFooter();
        }

        @Override
        protected void displayErrorUi(Throwable t) {
            // With nothing listed yet, the full error UI is used; once some apps are shown, a
            // footer error keeps them visible.
            if (mAssetAdapter.getCount() == 0) {
                super.displayErrorUi(t);
            } else {
                showErrorFooter();
            }
        }

        @Override
        protected void hideErrorUi() {
            super.hideErrorUi();
            hideErrorFooter();
        }

        @Override
        public void loadMore() {
            // Only start when no request is already running
            if (!isActive()) start();
        }
    }

    /**
     * Reveals the list, gives it focus and hides the spinner; it runs after each page is
     * displayed.
     */
    private void showListView() {
        View contentView = findViewById(R.id.list_content);
        contentView.setVisibility(View.VISIBLE);
        contentView.requestFocus();
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }
}
