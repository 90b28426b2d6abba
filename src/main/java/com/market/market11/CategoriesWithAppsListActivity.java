/*
 * Lists the subcategories of the top-level category that matches the launching intent's mime type,
 * with a carousel of that category's promoted assets. An action fetches the categories, first
 * trying the cache, and is then set as the auto-start action of the setup chain. Once a matching
 * category is found, its subcategories fill the list and a sub-action loads the promoted bitmaps.
 * Tapping a subcategory opens the tabbed app browser for it.
 */
package com.market.market11;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.market.market11.api.GetCategoriesService;
import com.market.market11.model.GetCategoriesResponse;
import com.market.market11.model.GetCategoriesResponse.Category;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.velvet.CarouselView;
import com.market.market11.velvet.OverlappingLayout;

import java.util.List;

public class CategoriesWithAppsListActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;

    private FrameLayout mNoSubCategoriesView;

    private AssetTypeData mAssetTypeData;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.hybrid_list_activity);

        Intent intent = getIntent();
        // The intent's mime type picks the asset type data, which supplies the title and the asset
        // type set on this activity.
        mAssetTypeData = AssetTypeData.getAssetForMimeType(intent.getType());
        setAssetType(mAssetTypeData.getAssetType());

        String slimTitle = mAssetTypeData.getString(1, this);
        setupSlimTitleBar(slimTitle, true);

        mListView = (ListView) findViewById(R.id.list);
        View listView = findViewById(R.id.list_view_wrapper);
        // Only an OverlappingLayout wrapper gets the list registered for carousel padding; other
        // layouts skip this step.
        if (listView instanceof OverlappingLayout) {
            ((OverlappingLayout) listView).setEmptyListCarouselPadder(mListView);
        }
        mListView.setOnItemClickListener(this);
        mNoSubCategoriesView = (FrameLayout) findViewById(R.id.list_empty);
        TextView listEmptyLabel = (TextView) mNoSubCategoriesView.findViewById(R.id.empty_label);
        listEmptyLabel.setText(R.string.no_subcategories);
        mListView.setEmptyView(mNoSubCategoriesView);

        GetSubCategoriesAction getSubCategories = new GetSubCategoriesAction(this);
        // Shows cached categories at once if present, before the setup chain starts the same
        // action.
        getSubCategories.tryLoadFromCacheAndDisplay();

        setAutoStartAction(getSubCategories);

        startSetupActionChain(icicle == null);
    }

    @Override
    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState newState) {
        // Implementation left intentionally empty
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int pos, long id) {
        Category category = (Category) parent.getItemAtPosition(pos);
        // A null item is ignored, so the browser never opens without a category.
        if (category == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, TabbedAppBrowser.class);
        intent.setType(mAssetType.getMimeType());
        intent.putExtra("asset_category", category.getCategoryDisplay());
        String catId = category.getCategoryId();
        // The id extra is added only when present, while the display name is always sent.
        if (catId != null) {
            intent.putExtra("asset_category_id", catId);
        }
        startActivity(intent);
    }

    private void showMainContentView() {
        findViewById(R.id.list_view_wrapper).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }

    private class GetSubCategoriesAction extends CacheCheckingBaseAction {
        private final GetCategoriesService mCategoryService;
        private Category mCategory;

        public GetSubCategoriesAction(BaseActivity baseActivity) {
            super(baseActivity);
            mCategoryService = new GetCategoriesService(mRequestManager);
        }

        @Override
        public void prepare() {
            mCategoryService.queueRequest();
        }

        @Override
        public boolean isLoadedFromCache() {
            return mCategoryService.hasResponse();
        }

        @Override
        protected void displayResults() {
            GetCategoriesResponse response = mCategoryService.getResponse();
            // With no response nothing changes, so the loading indicator stays visible.
            if (response == null) {
                return;
            }

            List<Category> categories = response.getTopLevelCategories();
            // Takes the first top-level category whose asset type equals this activity's. If none
            // matches, no adapter is set and no carousel sub-action is created.
            for (Category cat : categories) {
                if (cat.getAssetType() == mAssetType.getValue()) {
                    initCategoryList(cat);
                    mCategory = cat;
                    break;
                }
            }
            // Runs even when no category matched, so the list's empty view replaces the spinner,
            // since a ListView without an adapter shows it.
            showMainContentView();
        }

        @Override
        protected BaseAction getSubAction() {
            // Returns null when no category matched, so no promoted-bitmap loading follows in the
            // chain.
            return mCategory == null ? null : new GetPromotedBitmapsAction(
                    CategoriesWithAppsListActivity.this,
                    (CarouselView)findViewById(R.id.carousel),
                    mCategory.getPromotedAssetsNew(),
                    0);
        }

        private void initCategoryList(Category category) {
            List<Category> subItems = category.getSubCategories();
            CategoriesWithAppsAdapter adapter = new CategoriesWithAppsAdapter(mBaseActivity, subItems);
            mListView.setAdapter(adapter);
            showMainContentView();
        }
    }
}
