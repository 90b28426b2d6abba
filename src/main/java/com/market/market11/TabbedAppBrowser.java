/*
 * Hosts a category browser whose strip of radio buttons switches between embedded asset list
 * activities: popular paid (only when paid apps are enabled), popular free, and newest. onCreate
 * builds one launch intent per tab through createFilteredListLaunchIntent and hands each to
 * initTab, which inflates a button whose id is the tab tag parsed as an integer. Checking a button
 * starts the child activity under that tag through the local activity manager and swaps its decor
 * view into the subtree container. The static sCurrentTab outlives each instance, so a recreated
 * browser reopens the last checked tab.
 */
package com.market.market11;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.AssetRequest;
import com.market.market11.util.Util;
import com.market.market11.velvet.ArcView;
import com.market.market11.velvet.CarouselView;
import com.market.market11.velvet.LandscapeOverlappingLayout;
import com.market.market11.velvet.OverlappingLayout;

public class TabbedAppBrowser extends ActivityGroup implements View.OnClickListener {

    private RadioGroup mButtonStrip;
    
    private View mMarketIcon;
    
    private View mSearchButton;
    
    /**
     * Tag of the last checked tab, shared by every instance; it must parse as an int because each
     * tag doubles as its button's id.
     */
    private static String sCurrentTab = "0";
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabbed_browse_activity);
        mMarketIcon = findViewById(R.id.market_icon);
        mMarketIcon.setOnClickListener(this);
        mSearchButton = findViewById(R.id.search);
        mSearchButton.setOnClickListener(this);
        // Ranking types come from server keys and may be null, in which case
        // createFilteredListLaunchIntent adds no ranking_type extra.
        String popularRankingType = VendingGservicesKeys.VENDING_TAB_1_RANKING_TYPE.get();
        String newestRankingType = VendingGservicesKeys.VENDING_TAB_2_RANKING_TYPE.get();
        Intent intent = getIntent();
        String category = intent.getStringExtra("asset_category");
        String categoryId = intent.getStringExtra("asset_category_id");
        String mimetype = intent.getType();
        // assetData is only read when building the referrer for a null category id.
        AssetTypeData assetData = AssetTypeData.getAssetForMimeType(mimetype);
        TextView title = (TextView) findViewById(R.id.search_category);
        title.setText(category);
        BaseActivity.scaleAppearance(title,
                R.dimen.title_text_size_velvet,
                R.dimen.title_text_size);
        ViewGroup buttonsContainer = (ViewGroup) findViewById(R.id.button_strip_container);
        
        mButtonStrip = (RadioGroup) findViewById(R.id.button_strip);

        Intent filteredListIntent;
        // The paid tab is added only when the metadata enables paid apps, so the strip holds two
        // or three buttons and tab "0" may not exist.
        if (VendingApplication.getVendingApplication().getMetadata(getBaseContext()).getPaidAppsEnabled()) {
            filteredListIntent = createFilteredListLaunchIntent(category, categoryId,
                    AssetRequest.ViewFilterType.PAID, "popular", popularRankingType, mimetype, assetData);
            initTab(buttonsContainer, "0", R.string.popular_paid_apps, filteredListIntent);
        }
        
        filteredListIntent = createFilteredListLaunchIntent(category, categoryId,
                AssetRequest.ViewFilterType.FREE, "popular", popularRankingType, mimetype, assetData);
        initTab(buttonsContainer, "1", R.string.popular_free_apps, filteredListIntent);
        
        filteredListIntent = createFilteredListLaunchIntent(category, categoryId,
                AssetRequest.ViewFilterType.ALL, "newest", newestRankingType, mimetype, assetData);
        initTab(buttonsContainer, "2", R.string.just_in_android, filteredListIntent);
        
        
        // Must run after every initTab call. Checking a button fires its listener, which starts
        // the child activity. A remembered tab with no matching button falls back to tab "1".
        if (mButtonStrip.findViewById(Integer.parseInt(sCurrentTab)) == null) {
            sCurrentTab = "1";
        }
        mButtonStrip.check(Integer.parseInt(sCurrentTab));
        
        // Only when this view is a LandscapeOverlappingLayout is the button strip handed to it as
        // the carousel padder.
        View obj = findViewById(2131165246);
        if (obj instanceof LandscapeOverlappingLayout) {
            ((OverlappingLayout)obj).setCarouselPadder(mButtonStrip);
        }
    }

    /**
     * Initializes a single tab in the strip of buttons to toggle child views.
     *
     * @param strip The view containing the tab buttons.
     * @param tabTag The tag associated with the tab.
     * @param title The title for the tab.
     * @param launch An intent to launch the child activity for the tab.
     */
    private void initTab(ViewGroup strip, String tabTag, int title, final Intent launch) {
        // The button is inflated against mButtonStrip for its layout params and is added to the
        // strip only at the end of this method.
        final RadioButton button = (RadioButton)
            Util.inflateView(R.layout.button_strip_tab, getBaseContext(), mButtonStrip);
        final String tag = tabTag;
        // Using the numeric tag as the id is what lets onCreate find and check a tab from
        // sCurrentTab.
        button.setId(Integer.parseInt(tag));
        button.setText(title);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Decor view this tab last put into the container, kept per button so an older view
            // can be detached when the manager returns a different one.
            private View mLaunchedView;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs for both the newly checked and the newly unchecked button, so only the
                // checked tab is shown bold.
                button.setTypeface(null, (isChecked ? Typeface.BOLD : Typeface.NORMAL));
                if (isChecked) {
                    ViewGroup parent = (ViewGroup) findViewById(R.id.subtree_container);
                    // The container shows one tab at a time, so the previous tab's view is cleared
                    // before the new one is attached.
                    parent.removeAllViews();
                    CarouselView carouselView = (CarouselView) findViewById(R.id.carousel_view);
                    if (carouselView != null) {
                        carouselView.reset();
                    }
                    // Starting under the tag lets the manager bring back an activity already
                    // running under that tag rather than always creating another.
                    Window window = mLocalActivityManager.startActivity(tag,
                            launch);
                    View view = null;
                    if (window != null) {
                        view = window.getDecorView();
                    }
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(params);
                    // Detaches this tab's earlier decor view when the manager handed back a
                    // different one and the old one is still attached.
                    if (mLaunchedView != view && mLaunchedView != null &&
                            mLaunchedView.getParent() != null) {
                        parent.removeView(mLaunchedView);
                    }
                    mLaunchedView = view;
                    parent.addView(mLaunchedView);
                    // Recorded only after the view is attached, so a later onCreate re-checks the
                    // tab that was last shown.
                    sCurrentTab = tag;
                }
            }
        });
        
        
        // Touch and focus changes redraw the enclosing ArcView, if any; returning false leaves the
        // touch to the button's normal handling.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                invalidateArcViewParent(v);
                return false;
            }
        });
        
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                invalidateArcViewParent(v);
            }
        });
        
        mButtonStrip.addView(button);
    }
    
    /**
     * Creates an Intent to launch an asset list activity.
     *
     * @param category The user-friendly name for the category.
     * @param categoryId the machine name for the category
     * @param viewFilter The {@link AssetRequest.ViewFilterType} to filter assets by.
     * @param sort Prefix corresponding to the sort order.
     * @param rankingType The ranking algorithm to use for sorting.
     * @param mimetype MIME type to be launched.
     * @param assetData Asset data to be browsed.
     * @return An {@link Intent} which will launch a filtered list of assets.
     */
    private Intent createFilteredListLaunchIntent(String category,
                                                  String categoryId,
                                                  AssetRequest.ViewFilterType viewFilter,
                                                  String sort,
                                                  String rankingType,
                                                  String mimetype,
                                                  AssetTypeData assetData) {
        Intent intent = new Intent();
        intent.setClass(this, FilteredAppListActivity.class);
        // setDataAndType attaches the caller's MIME type alongside an empty URI.
        intent.setDataAndType(Uri.EMPTY, mimetype);
        intent.putExtra("sort", sort);
        intent.putExtra("asset_category", category);
        intent.putExtra("asset_category_id", categoryId);
        intent.putExtra("view_filter", viewFilter.getValue());
        // Referrer is the category id, or asset type string 1 when there is none, plus the
        // lowercased filter name; for example categoryId "games" with FREE gives "games/free".
        intent.putExtra("referrer", (categoryId != null? categoryId : assetData.getString(1, this))+ "/" + viewFilter.name().toLowerCase());
        if (rankingType != null) {
            intent.putExtra("ranking_type", rankingType);
        }
        return intent;
    }
    
    @Override
    public void onClick(View view) {
        // The market icon returns to AssetBrowserActivity with CLEAR_TOP, which finishes
        // activities above an existing instance of it in the task.
        if (view == mMarketIcon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, AssetBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (view == mSearchButton) {
            onSearchRequested();
        }
    }
    
    @Override
    protected void onStop() {
        // A nonzero mask means the stop is part of a configuration change such as rotation, so
        // cancelMarketLeaving is called only then.
        if (getChangingConfigurations() > 0) {
            BaseActivity.cancelMarketLeaving();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enlarged touch area of the search button is set up again on every resume.
        BaseActivity.addTouchDelegate(mSearchButton, R.dimen.search_button_extra_area);
    }
    
    /**
     * Walks up from the view to the nearest ArcView ancestor and invalidates only that one; if
     * there is none, nothing is redrawn.
     */
    private void invalidateArcViewParent(View v) {
        ViewParent parent = v.getParent();
        while (parent != null) {
            if (parent instanceof ArcView) {
                ((ArcView)parent).invalidate();
                break;
            }
            parent = parent.getParent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tabbed_browser, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_debug_info);
        // The debug info item is shown only when the server key enables it.
        menuItem.setVisible(VendingGservicesKeys.VENDING_ENABLE_DEBUG_INFO.get());
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The shared BaseActivity handler gets first chance; the framework handles the item only
        // if that returns false.
        if (BaseActivity.onMenuItemSelected(this, featureId, item)) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

}
