package com.market.market11;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.GetImageService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.LocalAsset;
import com.market.market11.util.Log;
import com.market.market11.util.MainThreadEnforcer;
import com.market.market11.util.Util;
import com.market.market11.velvet.LandscapeOverlappingLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link BaseAdapter} which uses {@link Asset}s for backing data.
 */
public class AssetItemAdapter extends BaseAdapter implements SpinnerAdapter, AssetService.GetAssetsReceiver {

  /**
   * Type of view.
   * <ul>
   *  <li>SNIPPET_LIST_VIEW provides asset info in a row.
   *  <li>SNIPPET_VIEW provides more asset info in a row.
   *  <li>THUMBNAIL_VIEW provides the app icon in a square.
   * </ul>
   */
  public enum ViewType {
    SNIPPET_LIST_VIEW(R.layout.app_snippet_layout),
	DOWNLOAD_SNIPPET_LIST_VIEW(R.layout.app_snippet_layout),
    SNIPPET_VIEW(R.layout.app_snippet_detail_layout),
    THUMBNAIL_VIEW(R.layout.app_thumbnail_layout);

    private final int mResourceLayoutId; 

    private ViewType(int resourceLayoutId) {
      this.mResourceLayoutId = resourceLayoutId;
    }

    public int getResourceLayoutId() {
      return mResourceLayoutId;
    }
  }

  /** Callback interface when images have finished being loaded. */
  public interface OnImagesLoadedListener {
    /** Called when an image is finished loading. */
    public void onImageLoaded(int position, Asset.AppImageUsage usage,
        int screenshotIndex);
  }

  /** Callback interface when image loading has an error. */
  public interface OnImagesLoadErrorListener {
    /** Called when an error occurs when loading the image. */
    public void onImageLoadError(int position, Asset.AppImageUsage usage,
        int screenshotIndex);
  }

  /** Parameters used when loading an image. */
  public static class ImageRequestParameters {
    private final int mPosition;
    private final Asset.AppImageUsage mUsage;
    private final int mImageId;

    public ImageRequestParameters(int position, Asset.AppImageUsage usage, int imageId) {
      this.mPosition = position;
      this.mUsage = usage;
      this.mImageId = imageId;
    }

    public int getPosition() {
      return mPosition;
    }

    public Asset.AppImageUsage getImageUsage() {
      return mUsage;
    }

    public int getImageId() {
      return mImageId;
    }
  }

  private static final int MAX_LOADED_IMAGES = 10;
  private static BitmapDrawable LOADING_IMAGE_BITMAP;
  private static boolean sColorsInitialized = false;
  private static ColorStateList sNormalColor;
  private static ColorStateList sNormalTitleColor;
  private static ColorStateList sHighlightColor;
  private static ColorStateList sHighlightTitleColor;
  private static ColorStateList sWarningColor;
  private static ColorStateList sWarningTitleColor;

  protected Context mContext;
  private final List<Asset> mAssets;
  protected boolean mAdapterPopulated;
  private ViewType mViewType;
  protected Handler mHandler;
  protected AsynchRequestRunner mAsynchRunner;
  protected final LayoutInflater mLayoutInflater;
  private ListView mListView;
  private View mSnippetView;
  /**
   * Minimum number of items reported by {@link #getCount()}, even if there
   * are fewer assets.
   */
  private int mEmulateEmptyItems;
  private final List<OnImagesLoadedListener> mOnImagesLoadedListeners;

  /**
   * Asset Item adapter which can be added to a list view.
   */
  public AssetItemAdapter(Context context, Handler handler) {
    this.mAsynchRunner = ServiceLocator.getAsynchRequestRunner();
    // Only addAll, size, clear and get check that the caller is on the main thread. Iterating with
    // for-each or calling other list methods bypasses the check.
    this.mAssets = new ArrayList<Asset>() {
      @Override public boolean addAll(Collection<? extends Asset> collection) {
        MainThreadEnforcer.enforce();
        return super.addAll(collection);
      }
      @Override public int size() {
        MainThreadEnforcer.enforce();
        return super.size();
      }
      @Override public void clear() {
        MainThreadEnforcer.enforce();
        super.clear();
      }
      @Override public Asset get(int index) {
        MainThreadEnforcer.enforce();
        return super.get(index);
      }
    };
    this.mHandler = handler;
    this.mContext = context;
    this.mAdapterPopulated = false;
    this.mViewType = ViewType.SNIPPET_LIST_VIEW;
    this.mOnImagesLoadedListeners = new ArrayList<OnImagesLoadedListener>();
    this.mLayoutInflater = LayoutInflater.from(context);
  }

  /** Get the number of entries. */
  public int getCount() {
    // Positions past the real assets still count, so a list can reserve rows before data arrives.
    // For example, 2 assets with mEmulateEmptyItems of 5 report 5 rows. Positions 2 to 4 then
    // resolve to a null asset.
    return Math.max(getNumAssets(), mEmulateEmptyItems);
  }

  /**
   * Reports empty only once the adapter has been populated and has no items.
   */
  public boolean isEmpty() {
    // Returns false until addAssets has run once, so an empty-state view is not shown while the
    // first fetch is still pending.
    return mAdapterPopulated && getCount() == 0;
  }

  public Object getItem(int position) {
    return getAssetAtPosition(position);
  }

  public Asset getAsset(int position) {
    return getAssetAtPosition(position);
  }

  /**
   * The id is the position, so ids stay stable only while the list is neither reordered nor
   * cleared.
   */
  public long getItemId(int position) {
    return position;
  }

  public boolean hasStableIds() {
    return true;
  }

  /**
   * Returns the list of all assets managed by this adapter.  This should only
   * be called from the main thread.
   */
  public List<Asset> getAssets() {
    MainThreadEnforcer.enforce();
    return mAssets;
  }

  public void setViewType(ViewType viewType) {
    this.mViewType = viewType;
  }

  public void onGetAssetsResponse(List<Asset> fetchedAssets,
      List<Asset> updatedAssets) {
    // Populate the list of assets on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        addAssets(fetchedAssets, updatedAssets);
      }
    });
  }

  private void refreshSnippetView(Asset asset) {
    if (this.mViewType == ViewType.SNIPPET_VIEW 
        && mSnippetView != null && asset != null) {
      initializeSnippetView(mSnippetView, asset);
    }
  }

  /**
   * Adds assets to the adapter. This should only be called from the main thread.
   */
  public void addAssets(List<Asset> fetchedAssets,
        List<Asset> updatedAssets) {
    // The order matters. Assets are appended first, then the adapter is marked populated so
    // isEmpty can report true. A single-asset snippet view is refreshed last, through
    // reloadLocalAssetInfo(null).
    innerAddAllAssets(fetchedAssets);  
    mAdapterPopulated = true;
    notifyDataSetChanged();
    reloadLocalAssetInfo(null);
  }

  /**
   * Adds all {@code assetsToAdd} to the list of assets managed by this
   * adapter.  This should only be called from the main thread.
   *
   * This can be overridden if additional work needs to be done with the assets.
   */
  protected void innerAddAllAssets(List<Asset> assetsToAdd) {
    mAssets.addAll(assetsToAdd);
  }

  /**
   * Refreshes the views for the assets in the list.
   * 
   * @param assetId if not {@code null}, then the views are only
   *              refreshed if {@code assetId} exists in the list
   */
  public void reloadLocalAssetInfo(String assetId) {
    // Only notify changes if the asset was part of the list.
    if (assetId != null && !contains(assetId)) {
      return;
    }

    // The detail snippet view is refreshed only when the list holds exactly one asset.
    if (this.mViewType == ViewType.SNIPPET_VIEW && mAssets.size() == 1) {
      refreshSnippetView(mAssets.get(0));
    }
    notifyDataSetChanged();
  }

  private boolean contains(String assetId) {
    for (Asset asset : mAssets) {
      if (asset.getLocalId().equals(assetId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears all of the assets managed by this adapter.
   *
   * This should only be called from the main thread.
   */
  public final void clearAllAssets() {
    // No notification is sent when the list was already empty.
    if (clearAllAssetsWithNoNotification()) {
      notifyDataSetChanged();
    }
  }

  /**
   * Clears all of the assets managed by this adapter without notification.
   *
   * This should only be called from the main thread.
   * 
   * Can be overridden if additional work needs to be done with the assets.
   *
   * @return true if assets list changed, else false
   */
  protected boolean clearAllAssetsWithNoNotification() {
    if (mAssets.size() == 0) {
      return false;
    }
    mAssets.clear();
    return true;
  }

  /**
   * Without a handler the runnable is dropped and an error is logged. It is never run inline.
   */
  protected void runOnUiThread(Runnable runnable) {
    if (mHandler != null) {
      mHandler.post(runnable);
    } else {
      Log.e("Unable to run action because there is no UI thread handler.");
    }
  }

  /**
   * Defines the view associated with the assets.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    // For an emulated row past the real assets, asset is null here.
    Asset asset = getAssetAtPosition(position);
    View view = convertView;
    if (view == null) {
      view = Util.inflateView(this.mViewType.getResourceLayoutId(), mContext, parent);
    }
    // The icon is fetched for every view type. Calling getBitmapAt also starts loading icons for
    // neighbouring rows.
    ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.thumbnail);
    Asset.AppImageUsage usage = Asset.AppImageUsage.ICON;
    BitmapDrawable iconBitmap = getBitmapAt(position, usage);
    thumbnailImageView.setImageDrawable(iconBitmap);
    switch(this.mViewType) {
      case SNIPPET_VIEW:
        // This keeps the last view bound in snippet mode, so refreshSnippetView can update it in
        // place later.
        mSnippetView = view;
        // modifies the view in place
        initializeSnippetView(mSnippetView, asset);
        break;
      case THUMBNAIL_VIEW:
        break;
      case DOWNLOAD_SNIPPET_LIST_VIEW:
    	    // Rows for downloading or installing assets get their title and creator set here, and
    	    // the rest cleared. Every other row falls through to the full list-row setup in default.
    	    boolean isDownloadOrInstallingView = initializeDownloadingView(view, asset, parent);
    	    if (isDownloadOrInstallingView) 
    	      break;
      default:
        initializeSnippetListView(view, asset, parent);
    }
    return view;
  }
  
  /**
   * Initializes the asset view as a list item that downloading or installing view.
   * Returns true if the view is intended for an asset that is currently downloading, 
   * or installing on the device.
   */
  private boolean initializeDownloadingView(View view, Asset serverAsset, ViewGroup parent) {
	  
	if (!serverAsset.isDownloadingOrInstalling())
		return false;

    // The tag is the asset id, so other code can find this row by that id.
    view.setTag(serverAsset.getId());
    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(serverAsset.getTitle());
    TextView creator = (TextView) view.findViewById(R.id.creator);
    creator.setText(serverAsset.getOwnerName());
    TextView priceOrState = (TextView) view.findViewById(R.id.price_or_state);
    priceOrState.setText("");
    view.findViewById(R.id.rating).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.filter_reason).setVisibility(View.GONE);
    return true;
  }

  /**
   * Initializes the asset view as a list item.
   * NOTE: This method modifies the view in place.
   */
  protected void initializeSnippetListView(View view, Asset asset, ViewGroup parent) {
    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(asset.getTitle());
    TextView creator = (TextView) view.findViewById(R.id.creator);
    creator.setText(asset.getOwnerName());
    TextView priceOrState = (TextView) view.findViewById(R.id.price_or_state);
    setPriceOrState(asset, priceOrState, false /* inTitleBar */);
    View snippetContainer = view.findViewById(R.id.snippet_container);
    Resources res = mContext.getResources();
    // Prices are in micros, or millionths of a unit. Only paid, unowned assets under 500000 micros
    // (half a unit) get the tinted background. For example, 490000 is tinted, while 500000 or a
    // free asset stays transparent.
    if (asset.isFree() || asset.isOwnedByUser() || asset.getPriceMicros() >= 500000L) {
      snippetContainer.setBackgroundColor(res.getColor(android.R.color.transparent));
    } else {
      snippetContainer.setBackgroundColor(res.getColor(R.color.inexpensive_asset_background));
    }
    RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
    // INVISIBLE keeps the rating's space in the row, while the filter reason below uses GONE and
    // collapses.
    if (asset.getNumRaters() > 0) {
      rating.setRating((float) asset.getRating());
      rating.setVisibility(View.VISIBLE);
    } else {
      rating.setVisibility(View.INVISIBLE);
    }
    TextView filterReason = (TextView) view.findViewById(R.id.filter_reason);
    if (asset.isFiltered()) {
      filterReason.setText(asset.getFilterReason());
      filterReason.setVisibility(View.VISIBLE);
    } else {
      filterReason.setVisibility(View.GONE);
    }
    // Index 0 is passed because the container is treated as the first child for padding purposes.
    LandscapeOverlappingLayout.tweakViewPadding(snippetContainer,
        parent, 0 /* index */);
  }

  /**
   * Initializes the asset view as a larger view.
   * NOTE: This method modifies the view in place.
   */
  private void initializeSnippetView(View view, Asset asset) {
    String titleText = asset.getTitle(); 
    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(titleText);
    TextView creator = (TextView) view.findViewById(R.id.creator);
    creator.setText(asset.getOwnerName());
    // Allow ellipsizing on the title to work properly.
    View scrollingTitleInfo = view.findViewById(R.id.scrolling_title_info);
    scrollingTitleInfo.setSelected(true);

    RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
    if (asset.getNumRaters() > 0) {
      rating.setRating((float) asset.getRating());
      rating.setVisibility(View.VISIBLE);
    } else {
      rating.setVisibility(View.INVISIBLE);
    }
    TextView priceOrState = (TextView) view.findViewById(R.id.price_or_state);
    setPriceOrState(asset, priceOrState, true /* inTitleBar */);
  }

  /**
   * Set the price/state level of an asset.
   */
  public static void setPriceOrState(Asset serverAsset, TextView priceOrStateView,
      boolean inTitleBar) {
    // A null view makes this method do nothing.
    if (priceOrStateView != null) {
      Context context = priceOrStateView.getContext();
      // The colors are cached in static fields once, from the resources and theme of the first
      // view's context. All later calls reuse them whatever their context.
      if (!sColorsInitialized) {
        Resources resources = context.getResources();
        TypedValue defaultTextColor = new TypedValue();
        if (context.getTheme() != null) {
          context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, defaultTextColor, true);
        }
        sHighlightTitleColor = resources.getColorStateList(R.color.highlight_display_title_text_color);
        sHighlightColor = resources.getColorStateList(R.color.highlight_text_color);
        sWarningTitleColor = resources.getColorStateList(R.color.warning_display_title_text_color);
        sWarningColor = resources.getColorStateList(R.color.warning_text_color);
        sNormalTitleColor = resources.getColorStateList(R.color.black_text_color);
        // The secondary color comes from the theme attribute resolved above, not from a fixed
        // resource.
        sNormalColor = resources.getColorStateList(defaultTextColor.resourceId);

        sColorsInitialized = true;
      }
      final ColorStateList normalColor;
      final ColorStateList highlightColor;
      final ColorStateList warningColor;
      if (inTitleBar) {
        normalColor = sNormalTitleColor;
        highlightColor = sHighlightTitleColor;
        warningColor = sWarningTitleColor;
      } else {
        normalColor = sNormalColor;
        highlightColor = sHighlightColor;
        warningColor = sWarningColor;
      }
      
      // The color is reset to normal first because list rows are recycled. Only the update
      // branches change it afterwards.
      priceOrStateView.setTextColor(normalColor);
      if (serverAsset.isInstalled()) {
        if (serverAsset.isUpdate()) {
          if (serverAsset.containsDangerousNewPermissions(context)) {
            priceOrStateView.setText(context.getString(R.string.state_update_with_warning));
            priceOrStateView.setTextColor(warningColor);
            if (inTitleBar) {
              // In the title bar, the warning text gets a halo in the primary text color. The
              // radius is 3 and the offsets are zero, so the glow is even on all sides.
              TypedArray typedArray = context.obtainStyledAttributes(new int[] {
                android.R.attr.textColorPrimary});
              int textColorPrimary =
                typedArray.getColorStateList(typedArray.getIndex(0)).getDefaultColor();
              priceOrStateView.setShadowLayer(3.0f, 0.0f, 0.0f, textColorPrimary); // dX = dY = 0 for halo
            }
          } else {
            priceOrStateView.setText(context.getString(R.string.state_update));
            priceOrStateView.setTextColor(highlightColor);
          }
        } else {
          priceOrStateView.setText(context.getString(R.string.state_installed));
        }
      } else if (serverAsset.isOwnedByUser()) {
        priceOrStateView.setText(getPriceOrPurchaseStateString(context, serverAsset));
        priceOrStateView.setTextColor(normalColor);
      } else {
        priceOrStateView.setText(getPriceOrPurchaseStateString(context, serverAsset));
      }
    }
  }

  /**
   * Get formatted price or purchase state text for an asset based on local
   * information.
   */
  public static String getPriceOrPurchaseStateString(Context context, Asset serverAsset) {
    String str;
    if (serverAsset.isOwnedByUser()) {
      boolean isPurchaseInProgress = false;
      LocalAsset localAsset = serverAsset.findMatchingLocalAsset();
      if (localAsset != null) {
        // Only a DOWNLOAD_PENDING local state on an asset never installed by the user counts as a
        // purchase in progress. Any other state, or no local asset, reads as purchased.
        switch (localAsset.getState()) {
          case DOWNLOAD_PENDING:
            if (!serverAsset.isEverInstalledByUser()) {
              isPurchaseInProgress = true;
            }
            break;
        }
      }
      int resId = isPurchaseInProgress
          ? R.string.state_purchase_in_progress
          : R.string.state_purchased;
      str = context.getString(resId);
    } else {
      boolean isFree = serverAsset.isFree();
      if (isFree) {
        str = context.getString(R.string.state_price_free);
      } else {
        // The server price string is shown exactly as received, with no local formatting.
        String price = serverAsset.getPrice();
        str = price;
      }
    }
    return str;
  }

  /**
   * Returns the {@link BitmapDrawable} associated with an asset at a specified
   * position. If there is no corresponding {@link BitmapDrawable} yet, a
   * loading bitmap is returned. If there isn't exactly one drawable,
   * {@code null} is returned.
   *
   * @return an asset bitmap for the corresponding position and image type
   */
  public BitmapDrawable getBitmapAt(int position, Asset.AppImageUsage usage) {
    // The value -1 asks for all images of the usage. For ICON that is one placeholder or one
    // loaded drawable. Any other count, including an empty list, yields null.
    List<BitmapDrawable> bitmapDrawables = getBitmapsAt(position, usage, -1);
    if (bitmapDrawables != null && bitmapDrawables.size() == 1) {
      return bitmapDrawables.get(0);
    } else {
      return null;
    }
  }

  /**
   * Similar to {@code getBitmapAt(position, usage)} but will return multiple
   * bitmaps for usages that support multiple image types (e.g., screenshot
   * images).
   *
   * @param position          the asset's or app's position
   * @param usage             the type of usage
   * @param screenshotIndex   the position of the screenshot image, or -1 for
   *                          all images of the usage
   * @return a list of asset bitmaps for the corresponding position and image
   *         usage
   */
  public List<BitmapDrawable> getBitmapsAt(int position,
      Asset.AppImageUsage usage, int screenshotIndex) {
    List<BitmapDrawable> bitmapList;
    Asset asset = getAssetAtPosition(position);
    if (asset == null) {
      // The position doesn't correspond to an asset.
      bitmapList = getLoadingImages(this.mContext, usage, screenshotIndex);
    } else {
      // Reading bitmaps has a side effect: it queues loading for this and nearby positions when
      // this one is not yet loaded or loading.
      if (!asset.areBitmapsLoadedOrLoading(usage, screenshotIndex)) {
        loadBitmaps(position, usage, screenshotIndex);
      }
      // Fall back to loading images if the asset's bitmaps aren't available yet.
      List<BitmapDrawable> drawableList = asset.getBitmapDrawables(usage, screenshotIndex);
      if (drawableList != null && !drawableList.isEmpty()) {
        bitmapList = drawableList;
      } else {
        bitmapList = getLoadingImages(this.mContext, usage, screenshotIndex);
      }
    }
    return bitmapList;
  }

  /**
   * Returns the loading image based on the usage.
   *
   * @param usage The asset image usage.
   * @param screenshotIndex  the position # of the screenshot image, or -1 for
   *                         all images of the usage
   * @return list of BitmapDrawables which are the "loading" images for the
   *         image type (usage).
   */
  protected static List<BitmapDrawable> getLoadingImages(Context context,
      Asset.AppImageUsage usage, int screenshotIndex) {
    List<BitmapDrawable> resources = new ArrayList<BitmapDrawable>();
    int numImages = 0;
    switch (usage) {
      case ICON:
      case PROMO_BADGE:
        numImages = 1;
        break;
      case SCREENSHOT: 
      case SCREENSHOT_THUMBNAIL:
        // For screenshot usages the count is computed, but the loop below adds nothing, so those
        // usages always get an empty list.
        numImages = (screenshotIndex == -1) ? 2 : 1;
        break;
      default:
        // Any usage other than the four listed throws here, so new usages must be added to this
        // switch.
        throw new IllegalArgumentException("Unexpected usage: " + usage);
    }
    Resources rsrc = context.getResources();
    // A single static drawable is loaded once and shared by every caller and asset.
    if (LOADING_IMAGE_BITMAP == null && rsrc != null) {
      LOADING_IMAGE_BITMAP = (BitmapDrawable) rsrc.getDrawable(
          R.drawable.progress_bar_animation);
    }
    if (LOADING_IMAGE_BITMAP != null) {
      for (int i = 0; i < numImages; i++) {
        // Do not show loading image for screenshot images
        if (Asset.AppImageUsage.SCREENSHOT_THUMBNAIL != usage &&
            Asset.AppImageUsage.SCREENSHOT != usage) {
          resources.add(LOADING_IMAGE_BITMAP);
        }
      }
    }
    return resources;
  }

  /** Adds an {@link OnImagesLoadedListener}. */
  public void addImagesLoadedListener(OnImagesLoadedListener listener) {
    this.mOnImagesLoadedListeners.add(listener);
  }

  public void notifyImagesLoaded(final List<ImageRequestParameters> imageRequestParameters) {
    // Since notifyDataSetChanged has to be called in the UI thread, post back
    // to the UI thread if a handler is known.
    if (mHandler != null) {
      // The listeners and the data-set change notice must run on the UI thread. Without a handler
      // the result is silently dropped.
      mHandler.post(new Runnable() {
        public void run() {
          for (OnImagesLoadedListener listener : mOnImagesLoadedListeners) {
            for (ImageRequestParameters parameters : imageRequestParameters) {
              listener.onImageLoaded(parameters.getPosition(),
                  parameters.getImageUsage(), parameters.getImageId());
            }
          }
          // Request to re-layout the list view, since the image sizes might
          // have changed.
          if (mListView != null) {
            mListView.requestLayout();
          }
          notifyDataSetChanged();
        }
      });
    }
  }

  public void notifyImagesLoadError(final List<ImageRequestParameters> imageRequestParameters) {
    // Since notifyDataSetChanged has to be called in the UI thread, post back
    // to the UI thread if a handler is known.
    if (mHandler != null) {
      mHandler.post(new Runnable() {
        public void run() {
          for (OnImagesLoadedListener listener : mOnImagesLoadedListeners) {
            // Error callbacks reach only listeners added through addImagesLoadedListener that also
            // implement OnImagesLoadErrorListener.
            if (listener instanceof OnImagesLoadErrorListener) {
              for (ImageRequestParameters parameters : imageRequestParameters) {
                OnImagesLoadErrorListener errorListener =
                  (OnImagesLoadErrorListener) listener;
                errorListener.onImageLoadError(parameters.getPosition(),
                    parameters.getImageUsage(), parameters.getImageId());
              }
            }
          }
          // Request to re-layout the list view, since the image sizes might
          // have changed.
          if (mListView != null) {
            mListView.requestLayout();
          }
          notifyDataSetChanged();
        }
      });
    }
  }

  /** Loads up to {@value #MAX_LOADED_IMAGES} bitmaps around the position. */
  private void loadBitmaps(int position, Asset.AppImageUsage usage, int screenshotIndex) {
    // The budget is MAX_LOADED_IMAGES images. An asset is added only if its full share still fits.
    // For example, icons use 1 per asset, so 10 assets. Screenshots with index -1 use 2 per asset,
    // so 5 assets.
    List<Asset> requestedAssets = new ArrayList<Asset>(MAX_LOADED_IMAGES);
    List<ImageRequestParameters> requestedParameters =
      new ArrayList<ImageRequestParameters>(MAX_LOADED_IMAGES);
    int numRequestedImages = 0;
    int numImagesPerAsset; // number of images requested per asset
    switch (usage) {
      case ICON:
      case PROMO_BADGE:
        numImagesPerAsset = 1;
        break;
      case SCREENSHOT:
      case SCREENSHOT_THUMBNAIL:
        numImagesPerAsset = (screenshotIndex == -1) ? 2 : 1;
        break;
      default:
        throw new IllegalArgumentException("Unexpected usage: " + usage);
    }
    int numAssets = getNumAssets();

    // Load all bitmaps starting from current position and
    // moving down the list
    for (int i = position; i < numAssets 
        && numRequestedImages <= MAX_LOADED_IMAGES - numImagesPerAsset;
        i++) {
      boolean wasAdded = addImageRequest(
          i, usage, screenshotIndex, requestedAssets, requestedParameters);
      // Already loaded or loading assets are skipped without using up budget, so the scan can
      // reach further.
      if (wasAdded) {
        numRequestedImages += numImagesPerAsset;
      }
    }

    // Load all bitmaps that come before current position.
    // For example, if position is the 15th asset,
    // then try to preload the 14th, 13th, and 12th assets.
    for (int i = position - 1; i >= 0 && 
        numRequestedImages <= MAX_LOADED_IMAGES - numImagesPerAsset;
        i--) {
      boolean wasAdded = addImageRequest(
          i, usage, screenshotIndex, requestedAssets, requestedParameters);
      if (wasAdded) {
        numRequestedImages += numImagesPerAsset;
      }
    }

    // No request is sent when every asset in range was already loaded or loading.
    if (numRequestedImages > 0) {
      this.mAsynchRunner.runRequest(new ImagesRequest(requestedAssets, requestedParameters));
    }
  }

  /** Loads the bitmaps for all usages for a given asset. */
  public void loadBitmapsForAsset(int position, List<Asset.AppImageUsage> usages) {
    Asset asset = getAssetAtPosition(position);
    if (asset != null) {
      List<Asset> requestedAssets = new ArrayList<Asset>();
      List<ImageRequestParameters> requestedParameters =
          new ArrayList<ImageRequestParameters>();
      int numRequestedImages = 0;
      for (Asset.AppImageUsage usage : usages) {
        if (isScreenshotUsage(usage)) {
          // Request images for all the screenshots
          for (int i = 0; i < asset.getNumScreenshots(); i++) {
            // Only request screenshot images that haven't been loaded before
            if (!asset.areBitmapsLoadedOrLoading(usage, i)) {
              addImageRequest(position, usage, i, requestedAssets,
                  requestedParameters);
              numRequestedImages++;
            }
          }
        } else {
          // Only request images that haven't been loaded before
          if (!asset.areBitmapsLoadedOrLoading(usage, -1)) {
            addImageRequest(position, usage, -1, requestedAssets,
                requestedParameters);
            numRequestedImages++;
          }
        }
      }
      if (numRequestedImages > 0) {
        this.mAsynchRunner.runRequest(new ImagesRequest(requestedAssets, requestedParameters));
      }
    }
  }

  /** Returns the number of assets. */
  public int getNumAssets() {
    return this.mAssets.size();
  }

  /** Sorts the assets using the specified {@code comparator}. */
  public void sortAssets(Comparator<Asset> comparator) {
    MainThreadEnforcer.enforce();
    // Sorting does not notify observers, so the caller must call notifyDataSetChanged.
    Collections.sort(this.mAssets, comparator);
  }

  /**
   * Adds the request parameters to fetch an asset image.
   *
   * @return true if an image request was added
   */
  private boolean addImageRequest(int position, Asset.AppImageUsage usage,
      int screenshotIndex, List<Asset> requestedAssets,
      List<ImageRequestParameters> requestedParameters) {
    Asset asset = getAssetAtPosition(position);
    // The bitmaps are marked as loading before the async request runs, so repeated getView calls
    // do not request them again. The placeholders are shown in the meantime.
    if (asset != null && !asset.areBitmapsLoadedOrLoading(usage, screenshotIndex)) {
      // If the asset bitmaps have not been loaded yet, then load them.
      requestedAssets.add(asset);
      requestedParameters.add(new ImageRequestParameters(position, usage, screenshotIndex));
      // Set the state of the bitmaps to loading.
      asset.setLoadingBitmapsState(usage, screenshotIndex);
      asset.setLoadingBitmaps(usage, screenshotIndex,
          getLoadingImages(this.mContext, usage, screenshotIndex));
      return true;
    }
    return false;
  }

  private Asset getAssetAtPosition(int position) {
    // An out-of-range position, including an emulated row, returns null rather than throwing.
    return 0 <= position && position < this.mAssets.size()
        ? this.mAssets.get(position)
        : null;
  }

  private boolean isScreenshotUsage(Asset.AppImageUsage usage) {
    return usage == Asset.AppImageUsage.SCREENSHOT
        || usage == Asset.AppImageUsage.SCREENSHOT_THUMBNAIL;
  }

  /** Request to populate assets with images. */
  protected class ImagesRequest implements AsynchRequestRunner.ManagedAsynchRequest {
    private List<Asset> mRequestedAssets;
    private List<ImageRequestParameters> mRequestedParameters;

    /**
     * Creates a new request for populating other assets with images.
     * All indexes across arguments {@code requestedAssets} and
     * {@code requestedParams} must match.
     *
     * @param requestedAssets
     *          the list of assets to request
     * @param requestedParams
     *          the list of request parameters
     */
    public ImagesRequest(List<Asset> requestedAssets, 
        List<ImageRequestParameters> requestedParams) {
      // The two lists are parallel: entry i of each describes the same image request.
      mRequestedAssets = requestedAssets;
      mRequestedParameters = requestedParams;
    }

    public void doRequest(RequestManager requestManager)
        throws ApiException, IOException {
      GetImageService imageService = new GetImageService(requestManager); 
      int numAssets = mRequestedAssets.size();
      for (int i = 0; i < numAssets; i++) {
        Asset asset = mRequestedAssets.get(i);
        ImageRequestParameters parameter = mRequestedParameters.get(i);
        Asset.AppImageUsage usage = parameter.getImageUsage();
        int screenshotIndex = parameter.getImageId();
        int numImages;
        // A screenshot index of -1 expands into one fetch per screenshot, numbered from 0.
        if (isScreenshotUsage(usage) && screenshotIndex == -1) {
          numImages = asset.getNumScreenshots();
        } else {
          numImages = 1;
        }
        for (int j = 0; j < numImages; j++) {
          imageService.getImage(asset,
              usage,
              screenshotIndex == -1 ? j : screenshotIndex);
        }
      }
      // The fetches are queued first and then run together. Listeners are notified only after all
      // of them finish.
      requestManager.doRequests();
      // Update the arrays, and then notify we have new data.
      notifyImagesLoaded(mRequestedParameters);
    }

    public void onException(Throwable throwable) {
      Log.d("Failed to fetch thumbnails: " + throwable);
      // Update asset image state with error.
      for (int i = 0; i < mRequestedAssets.size(); i++) {
        Asset asset = mRequestedAssets.get(i);
        ImageRequestParameters parameters = mRequestedParameters.get(i);
        Asset.AppImageUsage imageUsage = parameters.getImageUsage();
        int imageId = parameters.getImageId();
        // A failure marks every image in this request as ERROR, not just the one that failed.
        asset.setBitmapState(imageUsage, imageId, Asset.BitmapState.ERROR);
      }
      notifyImagesLoadError(mRequestedParameters);
    }
  }
}
