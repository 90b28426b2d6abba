/*
 * Shows a paged list of assets for a subclass, backed by an AssetItemAdapter. onCreate builds the
 * list, an empty-state view and a footer holding loading and error panels, then registers a
 * pagination action as the auto-start action. That action's prepare step passes the subclass's
 * getAssetRequest and the adapter to AssetService; displayResults stores the server total,
 * refreshes the list and calls the subclass hook. The action and the footer helpers share
 * mStartIndex, mDisplayingFooterView and mAssetPageLoader, and getLookupAssetsActionToRestart
 * resets them before a fresh load. Subclasses decide when further pages load by overriding
 * checkToLoadMore.
 */
package com.market.market11;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.market.market11.api.AssetService;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Util;

/**
 * The base class for implementing an activity that contains a list of assets.
 */
public abstract class AssetListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Passed to AssetService in prepareRequest; its asset count sets where the next page starts in
     * loadMore.
     */
    protected AssetItemAdapter mAssetAdapter;

    protected ListView mListView;

    /**
     * Total number of matching assets reported by AssetService, refreshed in displayResults after
     * each page.
     */
    protected long mNumMatchingAssets;

    /**
     * Forwards every scroll event to checkToLoadMore, whose base version does nothing, so the list
     * pages on scroll only when a subclass overrides it.
     */
    private AbsListView.OnScrollListener mOnListViewScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstCell, int cellCount, int itemCount) {
            checkToLoadMore(firstCell, cellCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // no-op
        }
    };
    
    /**
     * The error footer's retry button reruns the failed action.
     */
    private View.OnClickListener mErrorFooterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryExecutingAction();
        }
    };

    protected FrameLayout mNoAssetsView;

    /** The server-side index to start retrieving assets from next. */
    protected int mStartIndex;

    /**
     * Replaced with a fresh instance when an active loader is cancelled in
     * getLookupAssetsActionToRestart.
     */
    protected PaginationAwareAction mAssetPageLoader;

    protected AssetService mAssetService;
    protected View mFooterView;
    protected View mLoadingFooter;
    protected View mErrorFooter;
    /**
     * Tracks whether mFooterView is attached, so the show and hide helpers add or remove it at
     * most once and never attach it twice.
     */
    protected boolean mDisplayingFooterView;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before content is added, so this precedes
        // setupContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
        setupContentView();
        ((TextView) findViewById(R.id.no_assets_label)).setText(getLoadingString());
        mListView = (ListView) findViewById(R.id.asset_list_vew);
        mListView.setOnItemClickListener(this);
        mListView.setItemsCanFocus(true);

        mNoAssetsView = (FrameLayout) findViewById(R.id.no_assets);
        mListView.setEmptyView(mNoAssetsView);

        mFooterView = Util.inflateView(R.layout.bucket_item_list_footer, this, null);
        // Added before any adapter is set; finishSetup removes it once the adapter is attached.
        // mDisplayingFooterView stays false for this first attachment.
        mListView.addFooterView(mFooterView, null, false);

        mLoadingFooter = mFooterView.findViewById(R.id.footer_container_loading);
        mErrorFooter = mFooterView.findViewById(R.id.footer_container_error);

        mAssetAdapter = getAssetListAdapter();
        mListView.setVisibility(View.VISIBLE);

        Button retryButton = (Button) mErrorFooter.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(mErrorFooterClickListener);
        mListView.setOnScrollListener(mOnListViewScrollListener);

        mStartIndex = 0;
        mAssetPageLoader = createPaginationAwareAction();

        // The intent's MIME type picks the asset type; a missing or unknown type falls back to
        // applications.
        setAssetType(AssetTypeData.getAssetForMimeType(getIntent().getType()).getAssetType());

        setAutoStartAction(mAssetPageLoader);
    }

    /**
     * Factory hook, also used to replace a cancelled loader.
     */
    protected PaginationAwareAction createPaginationAwareAction() {
        return new LookupAssetsAction();
    }

    protected void setupContentView() {
        setContentView(R.layout.bucket_item_list);
    }

    /**
     * Attaches the adapter and drops the footer added in onCreate. With always-shown headers the
     * list keeps no empty view, so it stays visible with its headers. An observer then toggles the
     * no-assets view on each data change: shown when the adapter is empty, hidden otherwise.
     */
    public void finishSetup() {
        mListView.setAdapter(mAssetAdapter);
        mListView.removeFooterView(mFooterView);
        if (isAlwaysShowListHeaders()) {
            mListView.setEmptyView(null);
            mNoAssetsView.setVisibility(View.GONE);
            mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (mAssetAdapter.isEmpty()) {
                        mNoAssetsView.setVisibility(View.VISIBLE);
                    } else {
                        mNoAssetsView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    protected int getLoadingString() {
        return R.string.loading;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Passes null instead of a package name, unlike updateStateDependentUi, which reloads a
        // single package.
        mAssetAdapter.reloadLocalAssetInfo(null);
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Asset asset = (Asset) parent.getItemAtPosition(position);
        // Null items are ignored.
        if (asset != null) {
            Intent intent = asset.getViewInfoIntent(this, position); 
            startActivity(intent);
        }
    }

    /**
     * Hides the default empty-list view and adds the given one to the no-assets frame; each call
     * adds one more view.
     */
    public void setEmptyView(View emptyView) {
        mNoAssetsView.findViewById(R.id.empty_list_view).setVisibility(View.GONE);
        mNoAssetsView.addView(emptyView);
    }

    abstract public void onLookupAssetsComplete();

    /**
     * An action to retrieve the assets for the activity, page by page. Subclasses need to
     * implement {@link #getAssetRequest} to return the request containing the parameters for
     * which assets to retrieve.
     *
     */
    protected class LookupAssetsAction extends PaginationAwareAction {

        public LookupAssetsAction() {
            super(AssetListActivity.this);
        }

        public void loadMore() {
            // Ignored while a page is already loading. Otherwise the next page starts after the
            // assets already held, e.g. with 20 loaded, mStartIndex becomes 20.
            if (!isActive()) {
                // Continue from the assets already loaded.
                mStartIndex = mAssetAdapter.getNumAssets();
                start();
            }
        }

        @Override
        public void prepare() {
            prepareRequest();
        }

        /**
         * The total is stored and the list refreshed before onLookupAssetsComplete runs, so the
         * subclass hook sees both up to date.
         */
        public void displayResults() {
            mNumMatchingAssets = mAssetService.getNumTotalAssets();
            mAssetAdapter.notifyDataSetChanged();
            onLookupAssetsComplete();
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
            // With nothing loaded yet, the base error UI is used. Once some pages are shown, only
            // the footer reports the error, so the loaded items stay visible.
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
    }

    protected AssetItemAdapter getAssetListAdapter() {
        return new AssetItemAdapter(this, mHandler);
    }

    protected void showLoadingFooter() {
        // On a first load into an empty list without headers, no footer appears;
        // showInitialAssetsLoadIndicator shows a progress view instead.
        if (mAssetAdapter.getCount() != 0 || isAlwaysShowListHeaders()) {
            mLoadingFooter.setVisibility(View.VISIBLE);
            mErrorFooter.setVisibility(View.GONE);
            if (!mDisplayingFooterView) {
                mListView.addFooterView(mFooterView, null, false);
                mDisplayingFooterView = true;
            }
        }
    }

    protected void hideLoadingFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.GONE);
        if (mDisplayingFooterView) {
            mListView.removeFooterView(mFooterView);
            mDisplayingFooterView = false;
        }
    }

    protected void showErrorFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.VISIBLE);
        if (!mDisplayingFooterView) {
            mListView.addFooterView(mFooterView, null, false);
            mDisplayingFooterView = true;
        }
    }

    /**
     * Does the same work as hideLoadingFooter, so either call clears both panels and detaches the
     * footer.
     */
    protected void hideErrorFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.GONE);
        if (mDisplayingFooterView) {
            mListView.removeFooterView(mFooterView);
            mDisplayingFooterView = false;
        }
    }

    /**
     * Description of the assets being shown by this activity.
     */
    public abstract AssetRequest getAssetRequest();
    
    protected void checkToLoadMore(int firstVisibleItem, int visibleItemCount) {
        // subclasses optionally implement this.
    }

    @Override
    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState newState) {
        mAssetAdapter.reloadLocalAssetInfo(packageName);
    }

    protected abstract boolean isAlwaysShowListHeaders();

    protected BaseAction getLookupAssetsActionToRestart() {
        // An active loader is cancelled and replaced; an idle one is reused. The adapter is then
        // emptied and mStartIndex reset to 0, so the returned action loads from the first page.
        if (mAssetPageLoader.isActive()) {
            mAssetPageLoader.cancel();
            mAssetPageLoader = createPaginationAwareAction();
        }
        showInitialAssetsLoadIndicator();
        mAssetAdapter.clearAllAssets();
        mAssetAdapter.notifyDataSetInvalidated();
        mStartIndex = 0;
        return mAssetPageLoader;
    }

    protected abstract class PaginationAwareAction extends BaseAction {
        public PaginationAwareAction(BaseActivity baseActivity) {
            super(baseActivity);
        }

        public abstract void loadMore();
    }

    protected void showInitialAssetsLoadIndicator() {
        // Without headers, the list content is hidden and the progress view is shown in its place.
        if (isAlwaysShowListHeaders()) {
            showLoadingFooter();
        } else {
            findViewById(R.id.list_content).setVisibility(View.GONE);
            findViewById(R.id.no_assets_progress).setVisibility(View.VISIBLE);
        }
    }

    protected void prepareRequest() {
        AssetRequest assetRequest = getAssetRequest();
        // The adapter is handed to the service with the request, which is how fetched assets reach
        // the list.
        mAssetService.queueGetAssets(assetRequest, mAssetAdapter);
    }
}
