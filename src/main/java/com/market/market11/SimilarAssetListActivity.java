/*
 * Lists assets related to a package named in the launching intent. onCreate builds a snippet
 * initializer around a list adapter and reads the asset id and package from the intent, then
 * starts the base class's action chain. The chain uses SimilarLookupAssetsAction, whose prepare
 * step also sends a snippet request for the asset id. Each page request asks for ten entries from
 * a related-query for the package at the current start index. checkToLoadMore asks the page loader
 * for more as the list scrolls, and a new intent reads the extras again and restarts the lookup.
 */
package com.market.market11;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.market.market11.api.AssetService;
import com.market.market11.model.AssetRequest;
import com.market.market11.util.Util;

/**
 * Activity that presents assets similar to a given package in a list view.
 */
public class SimilarAssetListActivity extends AssetListActivity {

    private SnippetInitializer mSnippetInit;
    private String mAssetId;
    private String mPackageName;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle icicle) {
        // The base setup runs first, so mRequestManager is available when the AssetService is
        // built and before finishSetup.
        super.onCreate(icicle);
        mSnippetInit = new SnippetInitializer(getAssetListAdapter(),
                new AssetService(mRequestManager, ServiceLocator.getCacheManager()));
        super.finishSetup();

        processSearchIntent();
        mEmptyView = Util.inflateView(R.layout.empty_similar_assets_view, this);
        setEmptyView(mEmptyView);
        // Passes true only on a fresh start, not when the activity is restored from saved state.
        startSetupActionChain(icicle == null);
    }

    @Override
    protected PaginationAwareAction createPaginationAwareAction() {
        return new SimilarLookupAssetsAction();
    }

    @Override
    protected void setupContentView() {
        // Hide the title bar.  We need to do this before setting the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_asset_list_activity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that processSearchIntent, which reads getIntent, sees the
        // new extras.
        setIntent(intent);
        processSearchIntent();
        getLookupAssetsActionToRestart().start();
    }

    @Override
    protected int getLoadingString() {
        return R.string.loading_similar_ellipsis;
    }

    private void processSearchIntent() {
        setTitle(R.string.loading_similar_ellipsis);

        Intent intent = getIntent();
        mAssetId = intent.getStringExtra("assetid");
        mPackageName = intent.getStringExtra("asset_package");

        // Without a package name there is nothing to relate to, so the auto-start action is
        // cleared and an alert is shown instead of a lookup.
        if (TextUtils.isEmpty(mPackageName)) {
            setAutoStartAction(null);
            String title = getString(R.string.title_invalid_market_link);
            String message = getString(R.string.msg_no_package_name);
            displayAlertMessage(title, message, true);
        }
    }

    @Override
    public AssetRequest getAssetRequest() {
        AssetRequest assetRequest = new AssetRequest();
        // Page size is 10 and mStartIndex comes from the base class, so the second page starts
        // where the first ten ended.
        assetRequest.setQuery(Util.getSearchQueryForRelated(mPackageName));
        assetRequest.setStartIndex(mStartIndex);
        assetRequest.setNumEntries(10L);
        return assetRequest;
    }

    @Override
    protected void checkToLoadMore(int firstVisibleItem, int visibleItemCount) {
        int totalCount = mAssetAdapter.getCount();
        // Passes the position just past the last visible row, the number of rows loaded and the
        // server's total match count.
        if (Util.needLoadMore(firstVisibleItem + visibleItemCount, totalCount,
                mNumMatchingAssets)) {
            mAssetPageLoader.loadMore();
        }
    }

    @Override
    public void onLookupAssetsComplete() {
        findViewById(R.id.title_container).setVisibility(View.VISIBLE);
        findViewById(R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);

        // With no matches the empty view, set in onCreate, gets its title.
        if (mNumMatchingAssets == 0) {
            TextView titleView = (TextView) mEmptyView.findViewById(R.id.empty_similar_assets_list_title);
            titleView.setText(getString(R.string.empty_similar_assets_list_title));
        }

        // Posted to the handler so the focus request runs after the current message, once the
        // visibility changes above have taken effect.
        mHandler.post(new Runnable() { public void run() {
            findViewById(R.id.list).requestFocus();
        }});
    }

    @Override
    protected boolean isAlwaysShowListHeaders() {
        return false;
    }

    protected AssetItemAdapter getAssetListAdapter() {
        return new AssetItemAdapter(this, mHandler);
    }

    @Override
    public Uri getReferrerUri(int clickPosition) {
        // Create the base referrer uri
        Uri.Builder referrerLink = AssetInfoActivity.getReferrer("similar", null, mAssetId,
                clickPosition);

        // Add on the original package name
        if (mPackageName != null) {
            referrerLink.appendQueryParameter("originalPackage", mPackageName);
        }

        return referrerLink.build();
    }

    protected class SimilarLookupAssetsAction extends LookupAssetsAction {
        protected SimilarLookupAssetsAction() {
            super();
        }

        @Override
        public void prepare() {
            super.prepare();
            // Sends the snippet request for the same asset each time the lookup is prepared,
            // including after a new intent.
            mSnippetInit.sendRequest(mAssetId);
        }
    }
}
