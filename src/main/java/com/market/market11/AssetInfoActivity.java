/*
 * Shows one asset's detail page and lets the user download, update, open, uninstall, refund, rate
 * and comment on it. onNewIntent reads the asset id from the launching intent. A chain of actions
 * then loads the asset, the first page of comments and, when enabled, similar assets.
 * setupContentArea turns the loaded data into an ordered list of Section objects that append their
 * views to one shared container; each section chooses its own visibility from mAsset and
 * mPermissionsExpanded. Buttons and rows carry integer action tags: onClick handles a few negative
 * tags itself and forwards the rest to mController, which reports back through updateActivity.
 * Rating, comment and confirmation dialogs exchange values with the controller through
 * getSharedParameters().
 */
package com.market.market11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.market.market11.adapters.MyDownloadsAdapter;
import com.market.market11.api.AssetService;
import com.market.market11.api.CommentsService;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.compat.animation.Animator;
import com.market.market11.compat.animation.AnimatorListenerAdapter;
import com.market.market11.compat.animation.AnimatorSet;
import com.market.market11.compat.animation.ValueAnimator;
import com.market.market11.controller.AssetInfoActivityController;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.CommentsRequest;
import com.market.market11.model.CommentsResponse;
import com.market.market11.model.DownloadProgress;
import com.market.market11.model.DownloadProgressManager;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.CommentUtil;
import com.market.market11.util.Log;
import com.market.market11.util.Util;
import com.market.market11.velvet.CarouselView;
import com.market.market11.velvet.LandscapeOverlappingLayout;
import com.market.market11.velvet.PortraitCarouselView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This activity displays detailed information about an asset and lets the
 * user download it.
 */
public class AssetInfoActivity extends BaseActivity implements
    View.OnClickListener, View.OnCreateContextMenuListener,
    AssetItemAdapter.OnImagesLoadedListener {

  /**
   * Starts as the intent's asset id; displayAssetInfo replaces it with mAsset.getLocalId(), and
   * updateStateDependentUi compares incoming local ids against it.
   */
  protected String mActualAssetId;
  /**
   * Id used for server requests (asset and comments); onNewIntent sets it and nothing later in
   * this class changes it.
   */
  protected String mServerAssetId;
  private String mReferrerUri;
  private String mRatingCreatorId;
  /**
   * Position chosen in the comment-flag dialog, or -1 when none; onSaveInstanceState writes it
   * only when it is 0 or more.
   */
  private int mRatingSelectedPosition = -1;
  /**
   * While true, most sections report themselves invisible, the positive button turns into tag 0
   * and the back key collapses the list first; its value survives recreation through the
   * "permissionsShowing" key.
   */
  private boolean mPermissionsExpanded = false;

  private AssetService mAssetService;
  protected AssetItemAdapter mAssetAdapter;
  private DataSetObserver mAssetAdapterObserver;

  private CommentsService mCommentsService;
  private CommentsAdapter mCommentsAdapter;

  private View mLoadingIndicator;
  private ScrollView mScrollContainer;
  private LinearLayout mContentContainer;
  /**
   * Number of children the layout already had in the content area, recorded before any section
   * appends views.
   */
  public int mInitialContainerChildren;
  private Button mPositiveButton;
  private Button mNegativeButton;
  private TextView mInstallLabel;
  /**
   * Cleared and set by controller states 4 and 5 in updateActivity; passed as the enabled flag for
   * every install-related button.
   */
  private boolean mInstallActionEnabled = true;
  /**
   * Cleared when a tag-0 click is sent and set again by the replace dialog's second listener; used
   * as the enabled flag of the update button.
   */
  private boolean mUpdateActionEnabled = true;
  /**
   * Stays false until displayComments decides no further page is needed; CommentsSection shows
   * only its loading indicator until then.
   */
  private boolean mCommentsLoaded;
  protected Asset mAsset;
  protected AssetTypeData mAssetTypeData;
  private DownloadProgressManager mDownloadProgressManager;

  protected ImageView mThumbnailView;
  /**
   * Null means the user has no rating or comment; filled from the self comment on page 0 and by
   * updateActivity states 0 to 2, then pushed into shared parameters by ReviewSection.
   */
  private Integer mUserRating;
  private String mUserComment;
  /**
   * When true, CommentsSection keeps its comment area visible even with zero comments in the
   * adapter.
   */
  private boolean mCommentsRemoved;
  private boolean mCommentPostEnabled;

  /**
   * Non-null only when the carousel is a LandscapeOverlappingLayout; Section.addView routes each
   * added view through it for padding.
   */
  private PaddingTweaker mPaddingTweaker;

  /**
   * Null until the first setupContentArea call; its order is the on-screen order because each
   * section appends to mContentContainer as it attaches.
   */
  private List<Section> mSections;
  private CommentsSection mCommentsSection;
  private SimilarAssetSection mSimilarAssetSection;
  private DescriptionSection mDescriptionSection;
  private PermissionsSection mPermissionsSection;
  private DownloadSection mDownloadSection;
  private AutoUpdateSection mAutoUpdateSection;
  private ReviewSection mReviewSection;
  private AboutDeveloperSection mAboutDeveloperSection;
  private MarketContentSection mMarketContentSection;

  private CommentDialogAccessor mCommentDialog;
  private RatingDialogAccessor mRatingDialog;
  private CommentUtil.CommentRatingDialogAccessor mCommentRatingDialog;
  private AlertUtil.MutableDialogAccessor mUninstallDialog;
  private AlertUtil.MutableDialogAccessor mReplaceAppDialog;
  private AlertUtil.MutableDialogAccessor mNotRefundableDialog;
  /**
   * Set when the comment-flag dialog opens and cleared by its dismiss hook; onSaveInstanceState
   * saves the position and creator id only while it is true.
   */
  private boolean mRatingDialogShowing = false;

  private void setupContentArea() {
    // Sections are built and attached only on the first call; later calls, made when the asset is
    // reloaded, just refresh each existing section.
    if (mSections != null) {
      for (Section section : mSections) {
        section.refresh();
      }
    } else {
      mDownloadSection = new DownloadSection();
      mPermissionsSection = new PermissionsSection();
      mAutoUpdateSection = new AutoUpdateSection();
      mReviewSection = new ReviewSection();
      mDescriptionSection = new DescriptionSection();
      mCommentsSection = new CommentsSection();
      mAboutDeveloperSection = new AboutDeveloperSection();
      mMarketContentSection = new MarketContentSection();

      // Attaching in this order adds the sections' views in this order, so the permissions section
      // sits above the download progress and the rest.
      mSections = new LinkedList<Section>();
      mSections.addAll(Arrays.asList(new Section[] {
          mPermissionsSection, mDownloadSection, mAutoUpdateSection,
          mReviewSection, mDescriptionSection, mCommentsSection,
          mAboutDeveloperSection, mMarketContentSection }));
      // The share section, when enabled, goes directly after the description; the similar-assets
      // section, when enabled, goes directly after the comments.
      if (VendingGservicesKeys.VENDING_ENABLE_APP_SHARING.get().booleanValue()) {
        mSections.add(mSections.indexOf(mDescriptionSection) + 1, new ShareSection());
      }

      if (VendingGservicesKeys.VENDING_SHOW_SIMILAR_TAB_IN_APP_INFO_PAGE.get()
          .booleanValue()) {
        mSimilarAssetSection = new SimilarAssetSection();
        mSections.add(mSections.indexOf(mCommentsSection) + 1, mSimilarAssetSection);
      }

      // The description section receives screenshot-load callbacks from the main adapter; the
      // activity itself listens for the icon separately in onCreate.
      mAssetAdapter.addImagesLoadedListener(mDescriptionSection);
      for (Section section : mSections) {
        // Each attach adds the section's views and then runs refresh, which shows or hides them at
        // once.
        section.attach();
      }
    }
  }

  public void onResume() {
    super.onResume();
    // Lets the application route state changes for this asset to this screen while it is in front;
    // onPause clears the registration with nulls.
    getVendingApplication().registerAssetInfoScreen(mActualAssetId, this);
    mDownloadProgressManager.onResume(this);
  }

  public void onPause() {
    super.onPause();
    getVendingApplication().registerAssetInfoScreen(null, null);
    mDownloadProgressManager.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mAssetAdapter.unregisterDataSetObserver(mAssetAdapterObserver);
    mDownloadProgressManager.onDestroy();
    // Nulled so DownloadSection.onRefresh, which checks for null, no longer registers its observer
    // after destruction.
    mDownloadProgressManager = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);
    // "permissionsShowing" is read back in onCreate; the dialog keys are read in
    // onRestoreInstanceState.
    icicle.putBoolean("permissionsShowing", mPermissionsExpanded);
    icicle.putBoolean("dialogShowing", mRatingDialogShowing);
    if (mRatingDialogShowing) {
      if (mRatingSelectedPosition >= 0) {
        icicle.putInt("selectedRatingPosition", mRatingSelectedPosition);
      }
      icicle.putString("creatorId", mRatingCreatorId);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle icicle) {
    super.onRestoreInstanceState(icicle);
    // Reopens the comment-flag dialog when mRatingDialogShowing is set, first restoring the
    // selected position (if saved) and the creator id from the bundle.
    if (mRatingDialogShowing) {
      if (icicle.containsKey("selectedRatingPosition")) {
        mRatingSelectedPosition = icicle.getInt("selectedRatingPosition");
      }
      mRatingCreatorId = icicle.getString("creatorId");
      displayMarkCommentDialog(mRatingCreatorId);
    }
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Created before anything else so onResume, onPause and DownloadSection can use it.
    mDownloadProgressManager = new DownloadProgressManager();
    if (icicle != null) {
      // Restored before any section exists, so the first refresh already hides the other sections
      // if the permissions list was expanded.
      mPermissionsExpanded = icicle.getBoolean("permissionsShowing");
    }
    mController = new AssetInfoActivityController();
    mAssetService = new AssetService(mRequestManager,
        ServiceLocator.getCacheManager());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(2130903055);

    mScrollContainer = (ScrollView) findViewById(R.id.content_scroll);
    mContentContainer = (LinearLayout) findViewById(R.id.content_area);
    // Counts the layout's own children before sections append theirs.
    mInitialContainerChildren = mContentContainer.getChildCount();

    // Must run before setupContentArea, because CommentsSection registers its observer on
    // mCommentsAdapter while attaching.
    initComments();
    mAssetAdapter = new AssetItemAdapter(this, mHandler);
    mAssetAdapter.addImagesLoadedListener(this);

    // Any change in the asset adapter, such as a reload of local install info, re-runs
    // updateLocalStateDependentUi to refresh buttons and state-dependent sections.
    mAssetAdapterObserver = new DataSetObserver() {

      public void onChanged() {
        super.onChanged();
        updateLocalStateDependentUi();
      }
    };
    mAssetAdapter.registerDataSetObserver(mAssetAdapterObserver);
    mLoadingIndicator = findViewById(R.id.pending_loading_indicator);

    mCommentDialog = new CommentDialogAccessor();
    registerDialog(mCommentDialog);

    // The lifecycle hooks keep mRatingSelectedPosition, mRatingDialogShowing and mRatingCreatorId
    // in step with the dialog so onSaveInstanceState can save them; a spam mark removes that
    // creator's comment from the list.
    mCommentRatingDialog = new CommentUtil.CommentRatingDialogAccessor(this,
        new CommentUtil.OnMarkedAsSpamHandler() {
          public void handleMarkedAsSpam(String assetId, String creatorId) {
            doHandleMarkedAsSpam(creatorId);
          }
        }, new CommentUtil.LifecycleHandler() {
          public void onItemSelected(int itemPosition) {
            mRatingSelectedPosition = itemPosition;
          }

          public void onDialogDismissed() {
            mRatingDialogShowing = false;
            mRatingSelectedPosition = -1;
            mRatingCreatorId = null;
          }

          public int getDefaultSelectedPosition() {
            return mRatingSelectedPosition;
          }
        });
    registerDialog(mCommentRatingDialog);

    mRatingDialog = new RatingDialogAccessor();
    registerDialog(mRatingDialog);

    // Confirming the uninstall dialog sends controller request 2.
    mUninstallDialog = AlertUtil.registerMutableDialogAccessor(this,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(2, AssetInfoActivity.this);
          }
        }, null, null);

    // Confirming sends request 14; the second listener sets mUpdateActionEnabled back to true,
    // since the tag-0 click cleared it, so the update button becomes usable again.
    mReplaceAppDialog = AlertUtil.registerMutableDialogAccessor(this,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(14, AssetInfoActivity.this);
          }
        }, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mUpdateActionEnabled = true;
          }
        }, null);

    // Confirming the non-refundable dialog sends request 17.
    mNotRefundableDialog = AlertUtil.registerMutableDialogAccessor(this,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mController.handleRequest(17, AssetInfoActivity.this);
          }
        }, null, null);

    mCommentPostEnabled = VendingApplication.getVendingApplication()
        .getMetadata(getBaseContext()).getCommentPostEnabled();

    // Parses the launching intent to set the asset ids; the load chain starts only when an id was
    // found, and the argument tells it whether this is a fresh start rather than a recreation.
    onNewIntent(getIntent());
    if (mActualAssetId != null) {
      setAutoStartAction(new LoadAssetInfoAction());
      startSetupActionChain(icicle == null);
    }

    mInstallLabel = (TextView) findViewById(R.id.install_label);
    mPositiveButton = (Button) findViewById(R.id.positive_button);
    mNegativeButton = (Button) findViewById(R.id.negative_button);
    setViewOnClickListener(mPositiveButton);
    setViewOnClickListener(mNegativeButton);
    mInstallLabel.setSelected(true);

    // The padding tweaker exists only in the layout whose carousel is a
    // LandscapeOverlappingLayout; its pre-draw hook re-pads views once the container has a height.
    View carousel = findViewById(R.id.carousel_content);
    if (carousel != null && carousel instanceof LandscapeOverlappingLayout) {
      mPaddingTweaker = new PaddingTweaker(mContentContainer);
      mContentContainer.getViewTreeObserver().addOnPreDrawListener(
          mPaddingTweaker);
    }
  }

  @Override
  public void onImageLoaded(int position, Asset.AppImageUsage imageUsage,
      int imageIndex) {
    // Reacts only to the icon image, and only after displayAssetInfo has looked up mThumbnailView;
    // icons that arrive earlier are not drawn here.
    if (imageUsage == Asset.AppImageUsage.PROMO_BADGE && mThumbnailView != null) {
      BitmapDrawable bd = mAssetAdapter.getBitmapAt(0, imageUsage);
      mThumbnailView.setImageDrawable(bd);
      // Wide images stretch to fill the view and others are centered; for example 140x100 gives
      // 140 >= 1.4*100 = 140, so FIT_XY, while 96x96 gives CENTER.
      if (bd.getIntrinsicWidth() >= 1.4 * bd.getIntrinsicHeight()) {
        mThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
      } else {
        mThumbnailView.setScaleType(ImageView.ScaleType.CENTER);
      }
      mThumbnailView.invalidate();
      Log.event("AssetInfoActivity onImageLoaded() - app icon");
    }

  }

  /**
   * A new intent for the same asset is handled by this instance; an intent
   * for a different asset is started as a new activity.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String actualAssetId = null;
    String referrerUrl = null;
    String packageName = null;

    // A URI means a link launch; otherwise the asset id and referrer come from intent extras.
    Uri uri = intent.getData();

    if (uri != null) {
      // Started from a market link.
      actualAssetId = Util.getAssetIdFromInfoUri(uri);
      // The referrer is read from the link itself; without a link it comes from the "referrer"
      // extra.
      referrerUrl = Util.getReferrerFromUri(uri);
    } else {
      referrerUrl = intent.getStringExtra("referrer");
    }
    if (actualAssetId == null) {
      // No link, or the link held no asset id.
      actualAssetId = intent.getStringExtra("assetid");
    }
    // The package name comes only from an extra and is used only for the referrer record below.
    packageName = intent.getStringExtra("asset_package");
    mReferrerUri = referrerUrl;

    // Only when the screen already shows an asset and the incoming id matches neither of its ids
    // is a separate screen started; on the first call mServerAssetId is null, so the else branch
    // always runs.
    if (actualAssetId != null
        && mServerAssetId != null
        && mActualAssetId != null
        && !(actualAssetId.equals(mServerAssetId) || actualAssetId
            .equals(mActualAssetId))) {
      // A different asset: launch it with the new intent.
      startActivity(intent);
    } else {
      // Both ids start equal; displayAssetInfo later swaps mActualAssetId for the loaded asset's
      // local id.
      mActualAssetId = actualAssetId;
      mServerAssetId = actualAssetId;
      setIntent(intent);
      maybeDisplayMessage(intent);
      // Without an id the screen shows an alert, choosing one text pair for a link launch and
      // another for an extras launch.
      if (mActualAssetId == null) {
        if (uri != null) {
          displayAlertMessage(getString(2131099864),
              getString(2131099865), true);
        } else {
          displayAlertMessage(getString(2131099703),
              getString(2131099705), true);
        }
      } else if (referrerUrl != null) {
        try {
          // Only checks whether the id is numeric.
          Long.parseLong(actualAssetId);
          // For a numeric id the referrer is recorded only when the intent supplied a package
          // name.
          if (packageName != null) {
            getVendingApplication().addPackageReferrer(packageName,
                referrerUrl);
          }
        } catch (NumberFormatException e) {
          // A non-numeric id of three colon-separated parts carries the
          // package name in its middle part; otherwise the id is the package
          // name itself.
          String[] dev_asset_vc = actualAssetId.split(":");
          // For example "a:b:c" splits into three parts and records "b", while "com.example.app"
          // is one part and is recorded as given.
          if (3 != dev_asset_vc.length) {
            getVendingApplication().addPackageReferrer(actualAssetId, referrerUrl);
          } else {
            getVendingApplication().addPackageReferrer(dev_asset_vc[1], referrerUrl);
          }
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (mAsset != null) {
      // On return to the screen the adapter reloads local install info, passing null where
      // updateStateDependentUi passes a specific id.
      mAssetAdapter.reloadLocalAssetInfo(null);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {

    // The cast assumes the menu was opened from an adapter view, which supplies
    // AdapterContextMenuInfo.
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo) menuInfo;
    View targetView = info.targetView;
    // A String tag is a comment's creator id and yields one item whose intent carries that id
    // under "creator_id".
    if (targetView.getTag() instanceof String) {
      String creatorId = (String) targetView.getTag();
      menu.setHeaderTitle(2131099833);
      MenuItem item =
          menu.add(0, 2131099838, 0, 2131099838);
      item.setIntent(new Intent().putExtra("creator_id", creatorId));
    } else if (targetView.getTag() instanceof Integer) {
      // The view's tag is the action to offer.
      int actionTag = (Integer) targetView.getTag();

      // The item id equals the tag, so onMenuItemSelected receives the same action code a click on
      // the row would; these cases match the tags set by ReviewSection, MarketContentSection,
      // AboutDeveloperSection and CommentsSection.
      switch (actionTag) {
        case -3:
          menu.add(0, actionTag, 0, 2131099871);
          break;
        case -2:
          menu.add(0, actionTag, 0, 2131099870);
          break;
        case 5:
          menu.add(0, actionTag, 0, 2131100065);
          break;
        case 6:
          menu.add(0, actionTag, 0, 2131100058);
          break;
        case 8:
          menu.add(0, actionTag, 0, 2131100057);
          break;
        case 10:
          menu.add(0, actionTag, 0, 2131099844);
          break;
        case 15:
          menu.add(0, actionTag, 0, 2131100059);
          break;
        case 16:
          menu.add(0, actionTag, 0, 2131100060);
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);

    // Show the asset info menu group.
    menu.setGroupVisible(R.id.assetinfo_menu_group, true);
    return result;
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    prepareMenu(menu);
    return true;
  }

  /**
   * Prepares the options menu based on the asset being displayed
   */
  private void prepareMenu(Menu menu) {
    // Only applications and games get this item.
    menu.findItem(R.id.menu_uninstall).setVisible(false);
    if (mAssetTypeData == AssetTypeData.APPLICATION
        || mAssetTypeData == AssetTypeData.GAME) {
      menu.findItem(R.id.menu_uninstall).setVisible(true);
    }

    // The clear item shows if either a rating or a comment exists.
    menu.findItem(R.id.menu_clear_rating_comment).setVisible(false);
    if (mUserRating != null || mUserComment != null) {
      menu.findItem(R.id.menu_clear_rating_comment).setVisible(true);
    }

    // Cancel is offered only while the asset is downloading.
    menu.findItem(R.id.menu_cancel_download).setVisible(false);
    if (mAsset != null && mAsset.isDownloading()) {
      menu.findItem(R.id.menu_cancel_download).setVisible(true);
    }
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result = false;
    // Codes -3 and -2 open the comment and rating dialogs here, as onClick does; the developer,
    // flag and more-comments codes go to the controller; the remaining cases are menu resource
    // ids.
    switch (item.getItemId()) {
      case -3:
        displayDialog(mCommentDialog);
        result = true;
        break;
      case -2:
        displayDialog(mRatingDialog);
        result = true;
        break;
      case 5:
      case 6:
      case 8:
      case 10:
      case 15:
      case 16:
        mController.handleRequest(item.getItemId(), this);
        result = true;
        break;
      case R.id.menu_uninstall:
        displayUninstallDialog();
        result = true;
        break;
      case R.id.menu_cancel_download:
        mController.handleRequest(7, this);
        result = true;
        break;
      case R.id.menu_clear_rating_comment:
        mController.handleRequest(11, this);
        result = true;
        break;
    }
    // Items not handled above fall through to the base class.
    if (!result) {
      result = super.onMenuItemSelected(featureId, item);
    }
    return result;
  }

  private void updateLocalStateDependentUi() {
    if (mAsset != null) {
      LocalAsset installedAsset =
          mAsset.findMatchingLocalAsset(LocalAssetInfo.AssetState.INSTALLED);
      if (installedAsset == null) {
        installedAsset = mAsset.findMatchingLocalAsset();
      }
      // Buttons come first, then the sections whose content depends on local install state; the
      // method does nothing until mAsset is set.
      setupButtons();
      mDownloadSection.refresh();
      mAutoUpdateSection.refresh();
      mReviewSection.refresh();
      mDescriptionSection.refresh();

      // Ask for a heartbeat while a download is pending.
      if (mAsset.findMatchingLocalAsset(LocalAssetInfo.AssetState.DOWNLOAD_PENDING)
          != null) {
        VendingApplication.getVendingApplication().getGTalkServiceHelper()
            .requestSendHeartbeat();
      }
    }
  }

  private void displayAssetInfo() {
    // Requires the adapter to hold the asset at position 0; displayResults calls this only after
    // checking getNumAssets and after setupContentArea has built the sections.
    mAsset = mAssetAdapter.getAsset(0);
    mActualAssetId = mAsset.getLocalId();
    // Shared parameters give the controller and dialogs access to the current asset.
    getSharedParameters().put("asset", mAsset);

    // Request eager loading of the app icon and the screenshot thumbnails.
    final List<Asset.AppImageUsage> imageTypes = new ArrayList<Asset.AppImageUsage>();
    imageTypes.add(Asset.AppImageUsage.PROMO_BADGE);
    imageTypes.add(Asset.AppImageUsage.SCREENSHOT_THUMBNAIL);

    // Position 0 is the only asset; onImageLoaded and DescriptionSection.onImageLoaded receive the
    // results.
    mAssetAdapter.loadBitmapsForAsset(0, imageTypes);
    Log.event("AssetInfoActivity displayAssetInfo() - images preload requested");

    // prepareMenu reads this to decide whether the uninstall item is offered.
    mAssetTypeData = AssetTypeData.get(mAsset.getType());

    setupFatHeader(mAssetAdapter.getAsset(0));
    setupButtons();

    // Looked up here, after the image request, so onImageLoaded can set the icon once it arrives.
    mThumbnailView = (ImageView) findViewById(R.id.img_thumbnail);

    mDescriptionSection.refresh();
    mAboutDeveloperSection.refresh();
    updateLocalStateDependentUi();

    // For a non-reviewable asset the list appears now; otherwise it stays behind the loading
    // indicator until displayComments handles page 0.
    if (!isAssetReviewable()) {
      showSectionList();
    }
  }

  private void setupFatHeader(Asset asset) {
    View fatHeader = findViewById(2131165245);

    setupSlimTitleBar(asset.getCategory(), true);

    // Asset info
    String appTitle = asset.getTitle();
    TextView appTitleText = (TextView) fatHeader.findViewById(R.id.title);
    appTitleText.setText(appTitle);
    appTitleText.setSelected(true);

    TextView appInfoText = (TextView) fatHeader.findViewById(R.id.subtitle);
    appInfoText.setText(asset.getOwnerName());
    appInfoText.setSelected(true);

    RatingBar ratingBar = (RatingBar) fatHeader.findViewById(R.id.rating);
    int numRatings = asset.getNumRaters();
    // With zero raters the bar is INVISIBLE rather than GONE, so the header keeps its layout.
    if (numRatings > 0) {
      ratingBar.setRating((float) asset.getRating());
      ratingBar.setVisibility(View.VISIBLE);
    } else {
      ratingBar.setVisibility(View.INVISIBLE);
    }
  }

  private boolean isAssetReviewable() {
    return mAsset.isEverInstalledByUser();
  }

  private void setupPositiveButton(String text, Object actionTag,
      boolean enabled) {
    setupButton(mPositiveButton, text, actionTag, enabled);
  }

  private void setupPositiveButton(int textId, Object actionTag,
      boolean enabled) {
    setupButton(mPositiveButton, textId, actionTag, enabled);
  }

  private void setupNegativeButton(int textId, Object actionTag,
      boolean enabled) {
    setupButton(mNegativeButton, textId, actionTag, enabled);
  }

  private void setupInstallLabel(int textId, Object actionTag,
      boolean enabled) {
    setupButton(mInstallLabel, textId, actionTag, enabled);
  }

  private void setupButton(
      TextView button,
      String text,
      Object actionTag,
      boolean enabled) {
    button.setText(text);
    button.setTag(actionTag);
    button.setEnabled(enabled);
    button.setVisibility(View.VISIBLE);
  }

  private void setupButton(TextView button, int textId,
      Object actionTag, boolean enabled) {
    setupButton(button, getString(textId), actionTag, enabled);
  }

  private void setupRefundOrUninstallButton() {
    // Only paid assets can count as refundable.
    boolean isRefundable = !mAsset.isFree() && mAsset.isRefundable();
    boolean canUninstall;
    try {
      canUninstall = mAsset.canUninstall(this);
    } catch (PackageManager.NameNotFoundException e) {
      mAsset.updateToUninstalled();
      canUninstall = false;
    }
    // Both refundable and removable gives tag 2 (a controller request), refundable only gives -5
    // (refund in onClick), removable only gives -4 (uninstall dialog); with neither, the negative
    // button keeps the INVISIBLE state set by setupButtons.
    if (isRefundable && canUninstall) {
      setupNegativeButton(2131099898, 2, true);
    } else if (isRefundable) {
      setupNegativeButton(2131099898, -5, true);
    } else if (canUninstall) {
      boolean isUpdatedSystemApp = mAsset.isUpdatedSystemApp(this);
      // The label differs for an updated system app.
      setupNegativeButton(isUpdatedSystemApp ? 2131099803 :
          2131099802, -4,
          canUninstall);
    }
  }

  private void setupButtons() {
    // Every call starts with all three controls hidden, so each branch shows only what it needs.
    mInstallLabel.setVisibility(View.GONE);
    mPositiveButton.setVisibility(View.INVISIBLE);
    mNegativeButton.setVisibility(View.INVISIBLE);

    // Paid assets the user does not own get one label text and all others the other.
    int priceTextId = (!mAsset.isFree() && !mAsset.isOwnedByUser())
        ? 2131099872
        : 2131099801;

    // The wait text tells a download apart from an install.
    final int waitText =
        (mAsset.isDownloading() ? 2131099845
            : 2131099846);
    // States are checked in this order: busy, uninstalling, update available, downloadable, then
    // installed (launch, tag 4, enabled only with a launch intent).
    if (mAsset.isDownloadingOrInstalling()) {
      setupPositiveButton(waitText, 7, false);
      // Both buttons carry tag 7, but the negative one is enabled only while downloading, so a
      // running install cannot be cancelled from here.
      setupNegativeButton(2131099692, 7,
          mAsset.isDownloading());
    } else if (mAsset.isUninstalling()) {
      setupPositiveButton(2131099848, 7, false);
    } else if (mAsset.isUpdate()) {
      setupPositiveButton(2131100010, -6,
          mUpdateActionEnabled);
      setupRefundOrUninstallButton();
    } else if (mAsset.isDownloadable()) {
      // With the list collapsed the label and price button both carry -6, which expands the
      // permissions list; expanded, only the label is set here, and the block at the end turns the
      // positive button into the confirm button.
      if (!mAsset.isRefundable()) {
        mNegativeButton.setVisibility(View.GONE);
        if (!mPermissionsExpanded) {
          setupInstallLabel(priceTextId, -6,
              mInstallActionEnabled);
          setupPositiveButton(
              AssetItemAdapter.getPriceOrPurchaseStateString(this, mAsset),
              -6,
              mInstallActionEnabled);
        } else {
          setupInstallLabel(2131100092,
              -6,
              mInstallActionEnabled);
        }
      } else {
        setupPositiveButton(
            AssetItemAdapter.getPriceOrPurchaseStateString(this, mAsset),
            -6,
            mInstallActionEnabled);
        setupRefundOrUninstallButton();
      }
    } else {
      setupPositiveButton(2131099804, 4,
          mAsset.hasLaunchIntent(this));
      setupRefundOrUninstallButton();
    }

    // This overrides the positive button from any branch above: tag 0 tells onClick to clear
    // mUpdateActionEnabled and send request 0.
    if (mPermissionsExpanded) {
      setupPositiveButton(2131099691, 0,
          mInstallActionEnabled);
    }
  }

  private void initComments() {
    // A comment row's click opens the flag dialog for the creator id stored in the row's tag.
    mCommentsAdapter = new CommentsAdapter(this, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          String creatorId = (String) view.getTag();
          displayMarkCommentDialog(creatorId);
        }
      });

    mCommentsService = new CommentsService(mRequestManager);
  }

  private void displayComments(CommentsResponse commentResponse, int mPageNum) {
    // At most three comments are shown in total; for example, with 0 shown and a page of 10, three
    // are added, and with 2 shown only min(1, page size) more.
    int numComments =
        Math.min(3 - mCommentsAdapter.getCount(),
            commentResponse.getNumComments());
    for (int i = 0; i < numComments; i++) {
      mCommentsAdapter.addComment(commentResponse.getComment(i));
    }

    // We may have more comments on subsequent pages.
    if (mPageNum == 0 && numComments < 3 &&
        commentResponse.getNumTotalComments() > 3L) {
      startAction(new LoadCommentsAction(1));
    } else {
      // We've loaded all the comments.
      mCommentsLoaded = true;
    }

    mCommentsSection.refresh();

    // The user's own rating and comment are read only from page 0, which is also when the section
    // list is first shown for reviewable assets.
    if (mPageNum == 0) {
      // Remember the user's own rating and comment.
      if (commentResponse.hasSelfComment()) {
        mUserRating = commentResponse.getSelfComment().getRating();
        mUserComment = commentResponse.getSelfComment().getBody();
      } else {
        mUserRating = null;
        mUserComment = null;
      }
      mReviewSection.refresh();
      showSectionList();
    }
  }

  public void updateStateDependentUi(String localId,
      LocalAssetInfo.AssetState newState) {
    // Events for other assets are ignored; the id is compared with the local id set by
    // displayAssetInfo.
    if (mAsset != null && mActualAssetId.equals(localId)) {
      mAssetAdapter.reloadLocalAssetInfo(localId);
    }
  }

  public void updateActivity(int state) {
    // State codes come from the controller; codes not listed, such as 9 and 12, do nothing here.
    switch (state) {
      case 0:
        mUserRating = (Integer) getSharedParameters().get("rating");
        mReviewSection.refresh();
        break;
      case 1:
        mUserComment = (String) getSharedParameters().get("comment");
        mReviewSection.refresh();
        break;
      case 2:
        mUserRating = null;
        mUserComment = null;
        mReviewSection.refresh();
        break;
      case 3:
        displayReplaceAppDialog();
        break;
      case 4:
        mInstallActionEnabled = false;
        break;
      case 5:
        mInstallActionEnabled = true;
        break;
      case 6:
        // clear purchase info and reload the asset
        mAsset.clearPurchaseInfo();
        mAssetService.invalidate(mAsset);
        displayAssetInfo();
        break;
      case 7:
        updateLocalStateDependentUi();
        break;
      case 8:
        displayNotRefundableDialog();
        break;
      case 10:
        finish();
        break;
      case 11:
        finish();
        break;
      case 13:
        mAutoUpdateSection.refresh();
        break;
    }
  }

  private void displayNotRefundableDialog() {
    AlertUtil.displayTitleMessageDialog(this, mNotRefundableDialog, getString(2131100048),
        getString(2131100049), getString(2131099872),
        getString(2131099692));
  }

  private void displayReplaceAppDialog() {
    PackageManager pm = getPackageManager();
    try {
      // The installed copy's label is formatted into the message with the asset's title and
      // version.
      CharSequence label = pm.getApplicationLabel(
          pm.getApplicationInfo(mAsset.getApplicationPackageName(), 0));
      AlertUtil.displayTitleMessageDialog(this, mReplaceAppDialog,
          getString(2131100044),
          String.format(getString(2131100045),
              mAsset.getTitle(), mAsset.getVersion(), label),
          getString(2131099691),
          getString(2131099692));
    } catch (PackageManager.NameNotFoundException e) {
      // With no installed package, the dialog is skipped and request 17 is sent directly.
      Log.w("Not showing replace app dialog because no existing package.");
      mController.handleRequest(17, this);
    }
  }

  /**
   * Displays the section list.
   */
  private void showSectionList() {
    // Reveals the content, the carousel if the layout has one, and hides the full-page loading
    // indicator; focus goes to the content area.
    View sectionList = findViewById(R.id.content_scroll);
    sectionList.setVisibility(View.VISIBLE);
    View carousel = findViewById(R.id.carousel_content);
    if (carousel != null) {
      carousel.setVisibility(View.VISIBLE);
    }
    mLoadingIndicator.setVisibility(View.GONE);
    findViewById(R.id.content_area).requestFocus();
  }

  public void onClick(View v) {
    // Tags other than request codes go to the base class.
    if (!(v.getTag() instanceof Integer)) {
      super.onClick(v);
      return;
    }

    int requestCode = -1;
    if (v.getTag() != null) {
      requestCode = ((Integer) v.getTag()).intValue();
    }

    // Negative tags are handled on this screen; every non-negative code reaches
    // mController.handleRequest, some after extra steps.
    switch (requestCode) {
      case -6:
        setPermissionsExpanded(true);
        return;
      case -5:
        RefundAction.refund(this, mRequestManager, mAsset);
        return;
      case -4:
        displayUninstallDialog();
        return;
      case -3:
        displayDialog(mCommentDialog);
        return;
      case -2:
        displayDialog(mRatingDialog);
        return;
      case 0:
        // The update button is disabled until the replace dialog's second listener or a refresh
        // re-enables it.
        mUpdateActionEnabled = false;
        mController.handleRequest(requestCode, this);
        return;
      case 18:
        // The toggled auto-update value is stored in shared parameters before the controller reads
        // it.
        getSharedParameters().put("auto_update",
            !mAsset.isAutoUpdateEnabled(this));
        mController.handleRequest(requestCode, this);
        return;
      case 20:
        mController.handleRequest(requestCode, this);
        return;
    }

    mController.handleRequest(requestCode, this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // Back collapses the permissions list instead of leaving while it is expanded.
    if (keyCode == KeyEvent.KEYCODE_BACK && mPermissionsExpanded) {
      setPermissionsExpanded(false);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  private void setPermissionsExpanded(boolean expanded) {
    mPermissionsExpanded = expanded;
    // Expanding animates the permissions open and hides the other sections when that animation
    // ends; collapsing shows and refreshes the others (refresh can hide ones that are not visible)
    // and then animates the permissions closed.
    if (expanded) {
      mPermissionsSection.activate();
    } else {
      for (Section section : mSections) {
        if (section != mPermissionsSection) {
          section.activate();
          section.refresh();
        }
      }
      mPermissionsSection.deactivate();
    }
    // Buttons are rebuilt because their texts and tags depend on mPermissionsExpanded.
    setupButtons();
  }

  private void displayUninstallDialog() {
    String actionLabel = mAsset.getUninstallActionLabel(this,
        /* brief= */ false);
    final String text;
    // The message text differs for refundable assets; both include the asset title.
    if (mAsset.isRefundable()) {
      text = getString(2131099989, mAsset.getTitle());
    } else {
      text = getString(2131099988, mAsset.getTitle());
    }

    AlertUtil.displayTitleMessageDialog(this, mUninstallDialog, actionLabel,
        text,
        getString(2131099691), getString(2131099692));
  }

  private void displayMarkCommentDialog(String creatorId) {
    // The creator id and the showing flag are stored so the dialog can be reopened after
    // recreation.
    mRatingDialogShowing = true;
    mRatingCreatorId = creatorId;
    mCommentRatingDialog.setCommentInfo(mAsset.getId(), creatorId);
    displayDialog(mCommentRatingDialog);
  }

  private void doHandleMarkedAsSpam(String creatorId) {
    // The comment is removed from the adapter and the section rebuilt.
    mCommentsAdapter.removeComment(creatorId);
    mCommentsSection.refresh();
  }

  public static Uri.Builder getReferrer(String campaign, String content,
      String term, int rowIndex) {
    // Always adds a fixed source, a fixed medium and the campaign; content, term and row index are
    // optional. For example, campaign "asset-similar", null content, term "123" and row 2 add
    // utm_campaign, utm_term=123 and rowindex=2 but no utm_content.
    Uri.Builder builder = new Uri.Builder();
    builder.appendQueryParameter("utm_source", "androidmarket");
    builder.appendQueryParameter("utm_medium", "device");
    builder.appendQueryParameter("utm_campaign", campaign);
    if (content != null) {
      builder.appendQueryParameter("utm_content", content);
    }
    if (term != null) {
      builder.appendQueryParameter("utm_term", term);
    }
    if (rowIndex >= 0) {
      builder.appendQueryParameter("rowindex", "" + rowIndex);
    }
    return builder;
  }

  /**
   * Builds the rating dialog; the prepare and state hooks do nothing, since the dialog saves and
   * restores its own rating.
   */
  private class RatingDialogAccessor implements DialogAccessor {

    public Dialog create() {
      return new RatingDialog(AssetInfoActivity.this);
    }

    public void prepare(Dialog dialog) {
    }

    public void saveState(Bundle icicle, int id) {
    }

    public void restoreState(Bundle icicle, int id) {
    }

    private class RatingDialog extends AlertDialog {

      private int mCurrentRating;

      /**
       * Rounds the bar's value to a whole star, so 3.5 becomes 4.
       */
      private int getRating(RatingBar ratingBar) {
        return Math.round(ratingBar.getRating());
      }

      public RatingDialog(Context context) {
        super(context);

        final View ratingSetterFrame =
            Util.inflateView(2130903112, AssetInfoActivity.this);
        final RatingBar ratingBar =
            (RatingBar) ratingSetterFrame.findViewById(R.id.rating_bar);
        setIcon(2130837556);
        setTitle(2131100013);
        setView(ratingSetterFrame);
        setButton(AlertDialog.BUTTON_POSITIVE,
            context.getString(2131099691),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                int rating = getRating(ratingBar);
                // A zero rating sends nothing; otherwise the rating and asset go into shared
                // parameters before controller request 13 reads them.
                if (rating > 0) {
                  getSharedParameters().put("rating", rating);
                  getSharedParameters().put("asset", mAsset);
                  mController.handleRequest(13,
                      AssetInfoActivity.this);
                }
              }
            });
        setButton(AlertDialog.BUTTON_NEGATIVE,
            context.getString(2131099692),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

          private final TextView ratingDescription =
              (TextView) ratingSetterFrame.findViewById(R.id.rating_Description_TextView);
          // Six texts indexed 0 to 5 by the rounded rating, so every value the bar can produce has
          // an entry.
          private final int[] DESCRIPTION_MAP =
              new int[] { 2131100018, 2131100019,
                  2131100020, 2131100021,
                  2131100022, 2131100023 };

          public void onRatingChanged(RatingBar bar, float rating,
              boolean fromUser) {
            // A rating above zero enables the positive button; this listener never disables it
            // again.
            if (rating > 0.0f) {
              getButton(AlertDialog.BUTTON_POSITIVE)
                  .setEnabled(true);
            }
            mCurrentRating = Math.round(rating);
            ratingDescription.setText(DESCRIPTION_MAP[mCurrentRating]);
          }
        });

      }

      @Override
      protected void onStart() {
        super.onStart();

        // Prefills from the "rating" value that ReviewSection writes into shared parameters; with
        // none, the bar is reset and confirmation disabled.
        Object rating =
            AssetInfoActivity.this.getSharedParameters().get("rating");

        RatingBar ratingBar =
            (RatingBar) this.findViewById(R.id.rating_bar);
        if (rating != null) {
          ratingBar.setRating(((Integer) rating).intValue());
        } else {
          ratingBar.setRating(0.0f);
          getButton(AlertDialog.BUTTON_POSITIVE)
              .setEnabled(false);
        }
      }

      @Override
      public Bundle onSaveInstanceState() {
        Bundle icicle = super.onSaveInstanceState();
        // mCurrentRating is the last rounded value from the change listener.
        icicle.putInt("rating", mCurrentRating);
        return icicle;
      }

      @Override
      public void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        RatingBar ratingBar =
            (RatingBar) this.findViewById(R.id.rating_bar);
        // A missing saved rating reads as 0, which leaves the positive button disabled.
        int rating = icicle.getInt("rating", 0);
        ratingBar.setRating(rating);
        Button button = getButton(AlertDialog.BUTTON_POSITIVE) ;
        button.setEnabled(true);
        if (rating == 0) {
          button.setEnabled(false);
        }
      }

    }
  }

  /**
   * Builds the comment dialog; as with ratings, the dialog keeps its own state and the accessor
   * hooks do nothing.
   */
  private class CommentDialogAccessor implements DialogAccessor {

    public Dialog create() {
      return new CommentDialog(AssetInfoActivity.this);
    }

    public void prepare(Dialog dialog) {
    }

    public void saveState(Bundle icicle, int id) {
    }

    public void restoreState(Bundle icicle, int id) {
    }

    private class CommentDialog extends AlertDialog {

      protected String mCurrentComment;

      public CommentDialog(Context context) {
        super(context);
        View writeReviewFrame =
            Util.inflateView(2130903124, AssetInfoActivity.this);
        final TextView commentBox =
            (TextView) writeReviewFrame.findViewById(R.id.comment_editText);
        setIcon(2130837556);
        setTitle(2131100014);
        setView(writeReviewFrame);
        setButton(AlertDialog.BUTTON_POSITIVE,
            context.getString(2131099691),
            new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int whichButton) {
                // Input is trimmed, so a comment of only spaces is not sent; otherwise the comment
                // and asset go into shared parameters before request 12.
                String comment =
                    commentBox.getText().toString().trim();
                if (comment.length() > 0) {
                  getSharedParameters().put("comment", comment);
                  getSharedParameters().put("asset", mAsset);
                  mController.handleRequest(12,
                      AssetInfoActivity.this);
                }
              }
            });
        setButton(AlertDialog.BUTTON_NEGATIVE,
            context.getString(2131099692),
            new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int whichButton) {
              }
            });
        // Disable OK button until some text is entered in the comment box.
        commentBox.addTextChangedListener(new TextWatcher() {

          // The button follows the untrimmed length, so whitespace enables it even though the
          // click handler will ignore it.
          public void afterTextChanged(Editable s) {
            Button positiveButton = getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(true);
            if (s.length() == 0) {
              positiveButton.setEnabled(false);
            }
            // Kept so onSaveInstanceState can store the current text.
            mCurrentComment = s.toString();
          }

          public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {
            // Nothing to do here.
          }

          public void onTextChanged(CharSequence s, int start, int before,
              int count) {
            // Nothing to do here.
          }
        });
      }

      @Override
      protected void onStart() {
        super.onStart();

        // Prefills from the "comment" value that ReviewSection writes; with none the box is
        // emptied and confirmation disabled.
        Object comment =
            AssetInfoActivity.this.getSharedParameters().get("comment");

        TextView commentBox =
            (TextView) this.findViewById(R.id.comment_editText);

        Button button = getButton(AlertDialog.BUTTON_POSITIVE) ;
        button.setEnabled(true);
        if (comment != null) {
          commentBox.setText((String) comment);
        } else {
          commentBox.setText("");
          button.setEnabled(false);
        }
      }

      @Override
      public Bundle onSaveInstanceState() {
        Bundle icicle = super.onSaveInstanceState();
        icicle.putString("comment", mCurrentComment);
        return icicle;
      }

      @Override
      public void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        TextView commentBox =
            (TextView) this.findViewById(R.id.comment_editText);
        // A missing saved comment leaves the box unchanged; the button then follows whatever the
        // box holds.
        String comment = icicle.getString("comment");
        if (comment != null) {
          commentBox.setText(comment);
        }
        Button button = getButton(AlertDialog.BUTTON_POSITIVE) ;
        button.setEnabled(true);
        if (commentBox.getText().length() == 0) {
          button.setEnabled(false);
        }
      }
    }
  }

  /**
   * Pads each view once when it is added and once more on the first pre-draw where the container
   * has a height, because the first padding may run before layout.
   */
  private static class PaddingTweaker implements
      ViewTreeObserver.OnPreDrawListener {

    private boolean mHasRun = false;
    private LinkedList<View> mViews = new LinkedList<View>();
    private ViewGroup mContainer;

    public PaddingTweaker(ViewGroup container) {
      super();

      mContainer = container;
    }

    @Override
    public boolean onPreDraw() {
      if (!mHasRun && mContainer.getHeight() > 0) {
        mHasRun = true;
        for (View view : mViews) {
          LandscapeOverlappingLayout.tweakViewPadding(view, mContainer, 0);
        }
      }
      // Always returns true so drawing continues.
      return true;
    }

    public void addView(View view) {
      LandscapeOverlappingLayout.tweakViewPadding(view, mContainer, 0);
      mViews.add(view);
    }
  }

  private class AboutDeveloperSection extends Section {

    private View mViewOtherApplications;

    private View mSendEmail;
    private View mViewWebsite;
    private View mCall;

    @Override
    public boolean isVisible() {
      // Hidden while the permissions list is expanded or before an asset is loaded.
      return !mPermissionsExpanded && mAsset != null;
    }

    @Override
    protected void onAttach() {
      addHeader(2131100055,
          2131100056);
      mViewOtherApplications = Util.inflateView(2130903058, AssetInfoActivity.this);
      ((TextView) mViewOtherApplications).setText(2131100057);
      // Tags 8, 6, 15 and 16 are forwarded to the controller by onClick and also offered through
      // the context menu.
      setActionTag(mViewOtherApplications, 8);
      addView(mViewOtherApplications);

      mSendEmail = Util.inflateView(2130903059, AssetInfoActivity.this);
      ((TextView) mSendEmail.findViewById(android.R.id.text1)).setText(2131100058);
      setActionTag(mSendEmail, 6);
      addView(mSendEmail);

      mViewWebsite = Util.inflateView(2130903059, AssetInfoActivity.this);
      ((TextView) mViewWebsite.findViewById(android.R.id.text1)).setText(
          2131100059);
      setActionTag(mViewWebsite, 15);
      addView(mViewWebsite);

      mCall = Util.inflateView(2130903059, AssetInfoActivity.this);
      ((TextView) mCall.findViewById(android.R.id.text1))
          .setText(2131100060);
      setActionTag(mCall, 16);
      addView(mCall);
    }

    @Override
    public void onRefresh() {
      // Each contact row is shown only when the asset has that contact value, which becomes the
      // row's second line; the other-applications row is never hidden here.
      updateTextView(mSendEmail, mAsset.hasContactEmail(),
          mAsset.getContactEmail());
      updateTextView(mCall, mAsset.hasContactPhone(),
          mAsset.getContactPhone());
      updateTextView(mViewWebsite, mAsset.hasContactWebsite(),
          mAsset.getContactWebsite());
    }

    private void updateTextView(View parentView, boolean visible,
        String secondLine) {
      TextView tv = (TextView) parentView.findViewById(android.R.id.text2);
      if (visible) {
        tv.setText(secondLine);
        parentView.setVisibility(View.VISIBLE);
      } else {
        parentView.setVisibility(View.GONE);
      }
    }
  }

  private class MarketContentSection extends Section {

    private View mFlagAppView;

    @Override
    protected void onAttach() {
      addHeader(2131100062, 2131100063);
      mFlagAppView = Util.inflateView(2130903059, AssetInfoActivity.this, mContentContainer);
      ((TextView) mFlagAppView.findViewById(android.R.id.text1))
          .setText(2131100065);
      TextView explanation = (TextView) mFlagAppView.findViewById(android.R.id.text2);
      explanation.setText(2131100066);
      explanation.setSingleLine(false);
      // Tag 5 is forwarded to the controller.
      setActionTag(mFlagAppView, 5);
      addView(mFlagAppView);
    }

    @Override
    public boolean isVisible() {
      return !mPermissionsExpanded && mAsset != null;
    }

    @Override
    public void onRefresh() {
    }
  }

  private class ShareSection extends Section {

    private View mShareAppView;

    @Override
    protected void onAttach() {
      addHeader(2131100050, 2131100051);
      mShareAppView = Util.inflateView(2130903058, AssetInfoActivity.this);
      ((TextView) mShareAppView.findViewById(android.R.id.text1)).setText(2131100052);
      // Tag 19 has no special case in onClick and goes straight to the controller.
      setActionTag(mShareAppView, 19);
      addView(mShareAppView);
    }

    @Override
    public boolean isVisible() {
      return !mPermissionsExpanded && mAsset != null;
    }

    @Override
    public void onRefresh() {
    }
  }

  private class AutoUpdateSection extends Section {
    private CheckBox mAutoUpdateCheckBox;
    private View mAutoUpdateView;
    private TextView mManualUpdateRequiredText;

    @Override
    protected void onAttach() {
      View autoUpdateExplanation =
          addHeader(2131100071,
              2131100072);

      // The header's background is removed.
      autoUpdateExplanation.setBackgroundResource(0);

      mAutoUpdateView = inflateView(2130903050);
      mAutoUpdateCheckBox = (CheckBox) mAutoUpdateView.findViewById(
          R.id.checkbox);

      // The whole row handles the click, not the checkbox itself.
      mAutoUpdateCheckBox.setFocusable(false);
      mAutoUpdateCheckBox.setClickable(false);

      setActionTag(mAutoUpdateView, 18);
      mManualUpdateRequiredText = (TextView)
          mAutoUpdateView.findViewById(R.id.manual_update_required_warning);
      addView(mAutoUpdateView);
    }

    @Override
    public boolean isVisible() {
      boolean shouldBeShown = false;
      if (!mPermissionsExpanded && mAsset != null) {
        LocalAsset asset = mAsset.findMatchingLocalAsset();
        LocalAssetInfo.AssetState assetState = null;
        if (asset != null) {
          assetState = asset.getState();
        }
        // Shown only for an installed asset or a failed download or install; any other local
        // state, or no local asset, hides the section.
        shouldBeShown = (assetState == LocalAssetInfo.AssetState.INSTALLED ||
            assetState == LocalAssetInfo.AssetState.DOWNLOAD_FAILED ||
            assetState == LocalAssetInfo.AssetState.INSTALL_FAILED);
      }
      return shouldBeShown;
    }

    @Override
    public void onRefresh() {
      boolean autoUpdateEnabled =
          mAsset.isAutoUpdateEnabled(AssetInfoActivity.this);
      mAutoUpdateCheckBox.setChecked(autoUpdateEnabled);

      boolean manualUpdateRequired = false;
      LocalAsset asset = mAsset.findMatchingLocalAsset();
      LocalAssetInfo.AssetState assetState = null;
      if (asset != null) {
        assetState = asset.getState();
      }
      // The warning shows when auto-update is on and an update exists but the asset is not
      // INSTALLED or cannot auto-update; for example, an INSTALL_FAILED asset with auto-update on
      // shows it. INVISIBLE keeps the row's height stable.
      if (autoUpdateEnabled && mAsset.isUpdate()) {
        if (assetState != LocalAssetInfo.AssetState.INSTALLED ||
            !mAsset.canAutoUpdate(AssetInfoActivity.this)) {
          manualUpdateRequired = true;
        }
      }
      mManualUpdateRequiredText.setVisibility(
          manualUpdateRequired ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private class CommentsSection extends Section {
    private int mCommentCount;
    private LinearLayout mCommentsContainer;
    private View mCommentsLoadingIndicator;
    private TextView mNoComments;
    private View mMoreComments;

    /**
     * Any change in the comments adapter rebuilds this section through refresh, which also
     * rechecks visibility.
     */
    private DataSetObserver mChildObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        refresh();
      }

      @Override
      public void onInvalidated() {}
    };

    @Override
    public boolean isVisible() {
      return !mPermissionsExpanded && mAsset != null;
    }

    @Override
    protected void onAttach() {
      mCommentsAdapter.registerDataSetObserver(mChildObserver);

      addHeader(2131099831, 2131099832);

      mCommentsContainer = new LinearLayout(AssetInfoActivity.this);
      mCommentsContainer.setOrientation(LinearLayout.VERTICAL);
      addView(mCommentsContainer);

      mMoreComments = inflateView(2130903100);
      // Tag 10 reaches the controller through onClick; the row is added without the padding
      // tweaker.
      mMoreComments.setTag(10);
      setViewOnClickListener(mMoreComments);
      addViewWithoutPadding(mMoreComments);

      mNoComments = (TextView) inflateView(2130903058);
      mNoComments.setText(2131099843);
      mNoComments.setEnabled(false);
      addView(mNoComments);

      mCommentsLoadingIndicator = inflateView(2130903099);
      addView(mCommentsLoadingIndicator);
    }

    /**
     * Rows are recreated from the adapter on every refresh, so earlier rows never linger.
     */
    @Override
    public void onRefresh() {
      mCommentCount = mCommentsAdapter.getCount();

      mCommentsContainer.removeAllViews();
      if (!mCommentsLoaded) {
        mCommentsLoadingIndicator.setVisibility(View.VISIBLE);
        mCommentsContainer.setVisibility(View.GONE);
        mMoreComments.setVisibility(View.GONE);
        mNoComments.setVisibility(View.GONE);
      } else {
        if (hasComments()) {
          // Only the horizontal padding is replaced; top and bottom keep the row's own values.
          int padding = (int) getResources().getDimension(2131296267);
          final int numComments = mCommentCount;
          for (int i = 0; i < numComments; i++) {
            View v = mCommentsAdapter.getView(i, null, mCommentsContainer);
            v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());
            v.setFocusable(true);
            mCommentsContainer.addView(v);
          }
          mCommentsContainer.setVisibility(View.VISIBLE);
          mMoreComments.setVisibility(View.VISIBLE);
          mNoComments.setVisibility(View.GONE);
        } else {
          mCommentsContainer.setVisibility(View.GONE);
          mMoreComments.setVisibility(View.GONE);
          mNoComments.setVisibility(View.VISIBLE);
        }
        mCommentsLoadingIndicator.setVisibility(View.GONE);
        // The lines above make some views visible, so an inactive section is hidden again to stay
        // consistent.
        if (!isActivated()) {
          deactivate();
        }
      }
    }

    private boolean hasComments() {
      // After a comment is removed, the area stays shown even if no comments remain.
      return mCommentCount > 0 || mCommentsRemoved;
    }
  }

  private class ReviewSection extends Section {
    private View mMyRatingView;
    private TextView mMyRatingLabel;
    private RatingBar mMyRatingBar;
    private TextView mMyCommentBody;
    private View mMyCommentView;
    private TextView mPostCommentView;

    @Override
    protected void onAttach() {
      addHeader(2131099866, 2131099867);

      mMyRatingView = inflateView(2130903054);
      mMyRatingLabel = (TextView) mMyRatingView.findViewById(R.id.my_rating_label);
      mMyRatingBar = (RatingBar) mMyRatingView.findViewById(R.id.my_rating);
      mMyRatingBar.setIsIndicator(true);
      // Tag -2 opens the rating dialog and tag -3 the comment dialog, both handled in onClick.
      setActionTag(mMyRatingView, -2);

      mMyCommentView = inflateView(2130903059);
      ((TextView) mMyCommentView.findViewById(android.R.id.text1))
          .setText(2131099868);
      mMyCommentBody = (TextView) mMyCommentView.findViewById(android.R.id.text2);
      setActionTag(mMyCommentView, -3);

      mPostCommentView = (TextView) Util.inflateView(2130903058, AssetInfoActivity.this,
          mContentContainer);
      mPostCommentView.setText(2131099871);
      setActionTag(mPostCommentView, -3);

      LinearLayout container = new LinearLayout(AssetInfoActivity.this);
      container.setOrientation(LinearLayout.VERTICAL);
      container.addView(mMyRatingView);
      container.addView(mMyCommentView);
      container.addView(mPostCommentView);

      addView(container);
    }

    @Override
    public boolean isVisible() {
      // Shown only for assets the user has installed at some point.
      return !mPermissionsExpanded && mAsset != null && isAssetReviewable();
    }

    @Override
    public void onRefresh() {
      // Either the user's comment or the post-comment row is shown, never both.
      if (mUserComment == null) {
        mMyCommentView.setVisibility(View.GONE);
        mPostCommentView.setVisibility(View.VISIBLE);
      } else {
        mMyCommentView.setVisibility(View.VISIBLE);
        mPostCommentView.setVisibility(View.GONE);
      }

      if (mUserRating != null && mUserRating > 0) {
        mMyRatingLabel.setText(2131099869);
        mMyRatingBar.setRating(mUserRating);
        // The post row's enabled state is set from the metadata flag only when a rating exists;
        // otherwise it is left as it was.
        mPostCommentView.setEnabled(mCommentPostEnabled);
      } else {
        mMyRatingLabel.setText(2131099870);
        mMyRatingBar.setRating(0.0f);
      }

      if (mUserComment != null) {
        mMyCommentBody.setText(mUserComment);
      }

      // The dialogs' onStart reads these values to prefill; null clears any earlier value.
      getSharedParameters().put("rating", mUserRating);
      getSharedParameters().put("comment", mUserComment);
    }
  }

  private class DescriptionSection extends Section implements
      AssetItemAdapter.OnImagesLoadedListener {

    /**
     * Screenshot images keyed by screenshot index, filled by updateScreenshotThumbnail.
     */
    private Map<Integer, BitmapDrawable> mScreenshots;
    private List<ImageView> mScreenshotViews;
    private List<ViewGroup> mScreenshotContainers;
    private TwoLineListItem mHeader;
    private View mMainView;

    /**
     * These three hold the expander's other state (height, label, foreground) and are swapped with
     * the current values on each click.
     */
    private int mDescriptionAlternateHeight = 0;
    private CharSequence mDescriptionAlternateText = "";
    private Drawable mDescriptionAlternateForeground = null;

    @Override
    protected void onAttach() {
      mScreenshots = new HashMap<Integer, BitmapDrawable>();

      mHeader = addHeader(2131100075, -1);
      mMainView = inflateView(2130903051);
      addView(mMainView);
    }

    @Override
    public boolean isVisible() {
      return !mPermissionsExpanded && mAsset != null;
    }

    @Override
    public void onRefresh() {
      // The header background is removed when neither the auto-update nor the review section is
      // active.
      if (!mAutoUpdateSection.isActivated() && !mReviewSection.isActivated()) {
        mHeader.setBackgroundDrawable(null);
      }

      TextView filterReason =
          (TextView) mMainView.findViewById(R.id.filter_warning);
      final FrameLayout descriptionContainer =
          (FrameLayout) mMainView.findViewById(R.id.asset_info_description_container);
      final TextView description =
          (TextView) mMainView.findViewById(R.id.asset_info_description);
      final LinearLayout descriptionZippyContainer =
          (LinearLayout) mMainView.findViewById(R.id.asset_info_description_zippy_container);
      final TextView descriptionZippy = (TextView) mMainView.findViewById(R.id.description_zippy);
      TextView versionAndSize =
          (TextView) mMainView.findViewById(R.id.version_and_size);
      TextView downloadsAndRatings =
          (TextView) mMainView.findViewById(R.id.downloads_and_ratings);

      // Lists are rebuilt on each refresh; the children of the three containers, in order, give
      // the screenshot index sequence.
      mScreenshotContainers = new ArrayList<ViewGroup>();
      LinearLayout container = (LinearLayout) mMainView.findViewById(R.id.screenshot_container1);
      mScreenshotContainers.add(container);
      container = (LinearLayout) mMainView.findViewById(R.id.screenshot_container2);
      mScreenshotContainers.add(container);
      container = (LinearLayout) mMainView.findViewById(R.id.screenshot_container3);
      mScreenshotContainers.add(container);
      mScreenshotViews = new ArrayList<ImageView>();
      for (ViewGroup screenshotContainer : mScreenshotContainers) {
        addChildren(screenshotContainer, mScreenshotViews);
      }
      View.OnClickListener screenshotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A screenshot's position in that list becomes the gallery's starting position.
          int index = mScreenshotViews.indexOf(v);
          if (index == -1) {
            throw new IllegalStateException("Received a click from unknown view.");
          }

          Intent intent = new Intent(AssetInfoActivity.this, FullImageGalleryActivity.class);
          intent.putExtra("assetid",
              AssetInfoActivity.this.mAsset.getId());
          intent.putExtra("full_image_gall_curr_pos", index);
          AssetInfoActivity.this.startActivity(intent);
        }
      };
      for (ImageView screenshotView : mScreenshotViews) {
        screenshotView.setOnClickListener(screenshotClickListener);
      }

      if (AssetInfoActivity.this.mAsset.isFiltered()) {
        filterReason.setText(AssetInfoActivity.this.mAsset.getFilterReason());
        filterReason.setVisibility(View.VISIBLE);
      } else {
        filterReason.setVisibility(View.GONE);
      }

      String spacer = "    ";
      String downloads =
          String.format(getString(2131099842),
              AssetInfoActivity.this.mAsset.getDownloadCount());
      int ratings = AssetInfoActivity.this.mAsset.getNumRaters();
      String text =
          getResources().getQuantityString(2131361793,
              ratings);
      text = String.format(text, Integer.valueOf(ratings));
      downloadsAndRatings.setText(new StringBuilder()
          .append(downloads)
          .append(spacer)
          .append(text)
          .toString());
      String version =
          String.format(getString(2131099841),
              AssetInfoActivity.this.mAsset.getVersion());
      String size =
          Formatter.formatFileSize(AssetInfoActivity.this,
              AssetInfoActivity.this.mAsset.getRequiredInstallationSize());
      versionAndSize.setText(new StringBuilder()
          .append(version)
          .append(spacer)
          .append(size)
          .toString());
      // Text is the trimmed description, then a bold heading with the recent changes, then the
      // content rating, each block separated by a blank line.
      SpannableStringBuilder stringBuilder =
          new SpannableStringBuilder(AssetInfoActivity.this.mAsset.getDescription().trim());
      if (!Util.isEmptyOrSpaces(AssetInfoActivity.this.mAsset.getRecentChanges())) {
        stringBuilder.append("\n\n");
        int start = stringBuilder.length();
        stringBuilder.append(getString(2131100069));
        int end = stringBuilder.length();
        stringBuilder.append('\n');
        stringBuilder.append(AssetInfoActivity.this.mAsset.getRecentChanges());
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (!Util.isEmptyOrSpaces(AssetInfoActivity.this.mAsset.getContentRatingString())) {
        stringBuilder.append("\n\n");
        // The rating string is HTML-encoded before formatting so markup in it is shown as text
        // rather than parsed.
        stringBuilder.append(Html.fromHtml(
            String.format(getString(2131100070),
                TextUtils.htmlEncode(AssetInfoActivity.this.mAsset.getContentRatingString()))));
      }
      description.setText(stringBuilder);
      // Waits for layout to measure the full text height; for example, 300px at a density of 2
      // gives a 168px limit, so the box collapses to 128px and 300 is kept as the expanded height.
      descriptionContainer.getViewTreeObserver().addOnPreDrawListener(
          new ViewTreeObserver.OnPreDrawListener() {
        // Set up the expander only once.
        private boolean mHasRun = false;

        @Override
        public boolean onPreDraw() {
          if (!mHasRun && mDescriptionAlternateHeight <= 0) {
            // Runs at pre-draw so the thumbnail views have widths to scale against.
            refreshScreenshotThumbnails();

            mDescriptionAlternateHeight = descriptionContainer.getHeight();
            // A zero height means layout has not happened, so the listener stays and retries on
            // the next frame.
            if (mDescriptionAlternateHeight > 0) {
              mHasRun = true;
              descriptionContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            int minDescriptionHeight = Util.dipsToPixels(AssetInfoActivity.this, 84);
            // Short descriptions hide the expander; the height is only remembered as the alternate
            // and the container is not resized.
            if (mDescriptionAlternateHeight < minDescriptionHeight) {
              // The description is short enough; no expander needed.
              descriptionZippyContainer.setVisibility(View.GONE);
            } else {
              mDescriptionAlternateText = getString(2131100077);
              mDescriptionAlternateForeground = null;
              descriptionZippyContainer.setOnClickListener(new DescriptionZippyClickListener(
                  descriptionContainer, description, descriptionZippy));
              descriptionContainer.getLayoutParams().height = Util.dipsToPixels(
                  AssetInfoActivity.this, 64);
              descriptionContainer.setForeground(getResources().getDrawable(
                  2130837511));
              descriptionContainer.requestLayout();
              descriptionZippyContainer.setVisibility(View.VISIBLE);
              descriptionZippyContainer.requestLayout();
            }
          }

          return true;
        }
      });
      refreshScreenshotThumbnails();
    }

    private class DescriptionZippyClickListener implements View.OnClickListener {

      private FrameLayout mDescriptionContainer;
      private TextView mDescription;
      private TextView mDescriptionZippy;

      private boolean mIsRunning = false;

      private DescriptionZippyClickListener(
          FrameLayout descriptionContainer,
          TextView description,
          TextView descriptionZippy) {
        mDescriptionContainer = descriptionContainer;
        mDescription = description;
        mDescriptionZippy = descriptionZippy;
      }

      @Override
      public void onClick(View v) {
        // Swap the description height
        // Swap the description forground, so we toggle between expand and
        // collapse
        // Swap the description text
        if (!mIsRunning) {
          // Clicks during a running animation are ignored until the end listener clears the flag.
          mIsRunning = true;
          // The current label, height and foreground are saved so they become the alternate values
          // after the swap.
          CharSequence tempDescriptionAlternateText = mDescriptionZippy.getText();
          int tempDescriptionAlternateHeight = mDescriptionContainer.getHeight();
          Drawable tempDescriptionAlternateForeground = mDescriptionContainer.getForeground();
          mDescriptionZippy.setText(mDescriptionAlternateText);
          mDescriptionContainer.setForeground(mDescriptionAlternateForeground);
          int currentScroll = mScrollContainer.getScrollY();

          AnimatorSet set = new AnimatorSet();
          ValueAnimator heightAnimator =
              ValueAnimator.ofInt(tempDescriptionAlternateHeight, mDescriptionAlternateHeight);
          heightAnimator.addUpdateListener(new HeightAnimator(mDescriptionContainer));
          heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
              mIsRunning = false;
            }
          });
          // When collapsing, the scroll position moves up by the height lost so the text stays in
          // place; for example, scroll 500 with 300 to 128 animates scroll from 500 to 328.
          if (tempDescriptionAlternateHeight > mDescriptionAlternateHeight) {
            ValueAnimator scrollAnimator =
                ValueAnimator.ofInt(
                    currentScroll,
                    currentScroll - tempDescriptionAlternateHeight + mDescriptionAlternateHeight);
            scrollAnimator.addUpdateListener(new VerticalScrollAnimator(mScrollContainer));
            set.playTogether(heightAnimator, scrollAnimator);
          } else {
            set.play(heightAnimator);
          }
          set.setDuration(300L);
          set.start();
          mDescriptionAlternateText = tempDescriptionAlternateText;
          mDescriptionAlternateHeight = tempDescriptionAlternateHeight;
          mDescriptionAlternateForeground = tempDescriptionAlternateForeground;
        }
      }
    }

    private void refreshScreenshotThumbnails() {
      if (mScreenshotViews != null) {
        // Never fills more views than there are screenshots.
        final int screenshotViewCount =
            Math.min(mScreenshotViews.size(), mAsset.getNumScreenshots());
        if (screenshotViewCount > 0) {
          for (ViewGroup screenshotContainer : mScreenshotContainers) {
            screenshotContainer.setVisibility(View.VISIBLE);
          }

          for (int screenshotIndex = 0; screenshotIndex < screenshotViewCount; screenshotIndex++) {
            ImageView screenshotView = mScreenshotViews.get(screenshotIndex);
            screenshotView.setVisibility(View.VISIBLE);
            BitmapDrawable image = mScreenshots.get(screenshotIndex);
            if (image != null) {
              screenshotView.setImageDrawable(image);
              int width = screenshotView.getWidth();
              // A zero width means layout has not run; the loop stops, and a later pre-draw or
              // image load fills the remaining views.
              if (width == 0) {
                break;
              }
              // The height keeps the image's aspect ratio; for example, a 140x210 image in a
              // 100px-wide view gets a height of 150.
              screenshotView.getLayoutParams().height =
                  width * image.getIntrinsicHeight() / image.getIntrinsicWidth();
              screenshotView.requestLayout();

              screenshotView.invalidate();
            }
          }
        }
      }
    }

    private <T extends View> void addChildren(
        ViewGroup viewGroup,
        List<T> views) {
      // The cast is unchecked, so every child must be of type T; here each child of a screenshot
      // container is treated as an ImageView.
      for (int counter = 0; counter < viewGroup.getChildCount(); counter++) {
        @SuppressWarnings("unchecked")
        T view = (T) viewGroup.getChildAt(counter);
        views.add(view);
      }
    }

    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage,
        int imageIndex) {
      // index i signifies that the ith screenshot has been loaded
      if (imageUsage == Asset.AppImageUsage.SCREENSHOT_THUMBNAIL) {
        updateScreenshotThumbnail(imageIndex);
        Log.event("AssetInfoActivity descriptionSection.onImageLoaded() %d",
            imageIndex);
      }
    }

    private void updateScreenshotThumbnail(int index) {
      int maxIndex = mAsset.getNumScreenshots();
      // Indexes outside the asset's screenshot count are ignored, though the views are still
      // refreshed.
      if (index >= 0 && index < maxIndex) {
        List<BitmapDrawable> bitmaps = mAssetAdapter.getBitmapsAt(0,
            Asset.AppImageUsage.SCREENSHOT_THUMBNAIL, index);
        // Only a result of exactly one bitmap is stored.
        if (bitmaps != null && bitmaps.size() == 1) {
          BitmapDrawable image = bitmaps.get(0);
          if (image.getIntrinsicHeight() < image.getIntrinsicWidth()) {
            // Landscape screenshot: crop a portrait region and scale it up.
            Bitmap bitmap = image.getBitmap();
            // An 88x132 region at (8, 8) is scaled to 140x210, both with a 2:3 ratio; the source
            // must be at least 96 wide and 140 tall or createBitmap throws.
            bitmap = Bitmap.createBitmap(bitmap, 8, 8, 88, 132);
            bitmap =
                Bitmap.createScaledBitmap(
                    bitmap,
                    140,
                    210,
                    true);
            image = new BitmapDrawable(getResources(), bitmap);
          }
          mScreenshots.put(index, image);
        }
      }
      // Refreshes every thumbnail so newly stored images appear.
      refreshScreenshotThumbnails();
    }
  }

  private class PermissionsSection extends Section {
    private PackageManager mPackageManager;
    private FrameLayout mContainer;
    private int mOpenHeight = 0;

    public PermissionsSection() {
      mPackageManager = getPackageManager();
    }

    @Override
    protected void onAttach() {
      mContainer = (FrameLayout) inflateView(2130903056);
      addView(mContainer);
    }

    /**
     * Skips the base visibility logic, so only setPermissionsExpanded shows or hides this section.
     */
    @Override
    public void refresh() {
      // Note: we don't want to override visibility
      onRefresh();
    }

    @Override
    public void onRefresh() {
      if (mAsset != null) {
        TextView permissionsView =
            (TextView) mContainer.findViewById(R.id.permissions);
        CharSequence permissionsString = makePermissionsString();
        // A null string means no non-normal permissions: a fallback text is shown, the footers are
        // hidden and no click tag is set.
        if (permissionsString == null) {
          permissionsView.setText(2131100068);
          mContainer.findViewById(R.id.permission_footer_label).setVisibility(View.GONE);
          mContainer.findViewById(R.id.permission_footer_description).setVisibility(View.GONE);
        } else {
          permissionsView.setText(permissionsString);
          // Tag 9 is forwarded to the controller by onClick.
          mContainer.setTag(9);
          setViewOnClickListener(mContainer);
        }

        mContainer.setVisibility(View.VISIBLE);
        // Measures the natural height once; expanded, the container is then sized to the open
        // height, otherwise it is hidden with GONE.
        mContainer.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
          // Measure the open height only once.
          private boolean mHasRun = false;

          @Override
          public boolean onPreDraw() {
            if (!mHasRun) {
              mOpenHeight = mContainer.getHeight();
              if (mOpenHeight != 0) {
                mHasRun = true;
                mContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                if (mPermissionsExpanded) {
                  maybeSetCarouselBackground(getResources().getColor(2131230733));
                  mContainer.getLayoutParams().height = getOpenContainerHeight();
                  mContainer.requestLayout();
                } else {
                  mContainer.setVisibility(View.GONE);
                }
              }
            }

            return true;
          }
        });
      }
    }

    @Override
    public void activate() {
      super.activate();
      maybeSetCarouselBackground(getResources().getColor(2131230733));
      // The list scrolls to the top in 100 ms while the container grows from 0 to its open height
      // in 300 ms; the other sections are hidden only after the growth ends.
      ValueAnimator scrollAnimator = ValueAnimator.ofInt(mScrollContainer.getScrollY(), 0);
      scrollAnimator.addUpdateListener(new VerticalScrollAnimator(mScrollContainer));
      scrollAnimator.setDuration(100L);
      ValueAnimator heightAnimator = ValueAnimator.ofInt(0, getOpenContainerHeight());
      heightAnimator.addUpdateListener(new HeightAnimator(mContainer));
      heightAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          for (Section section : mSections) {
            if (section != mPermissionsSection) {
              section.deactivate();
            }
          }
        }
      });
      heightAnimator.setDuration(300L);
      AnimatorSet set = new AnimatorSet();
      set.playTogether(scrollAnimator, heightAnimator);
      set.start();
    }

    @Override
    public void deactivate() {
      // Shrinks from the current height to 0, then restores a white carousel background and hides
      // the views through the base class.
      ValueAnimator heightAnimator = ValueAnimator.ofInt(mContainer.getHeight(), 0);
      heightAnimator.addUpdateListener(new HeightAnimator(mContainer));
      heightAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          maybeSetCarouselBackground(getResources().getColor(
              android.R.color.white));
          PermissionsSection.super.deactivate();
        }
      });
      heightAnimator.setDuration(300L);
      heightAnimator.start();
    }

    /**
     * Either we need to fill up the remaining space after the header, or we
     * can't fit the entire permissions list, in which case we just display
     * whatever we can and allow scrolling.
     */
    private int getOpenContainerHeight() {
      // Example: a scroll height of 800 and a top of 200 leave 600; with a measured open height of
      // 900 the result is 900 and the list scrolls.
      int remainingSpace = mScrollContainer.getHeight() - mContainer.getTop();
      return Math.max(remainingSpace, mOpenHeight);
    }

    private void maybeSetCarouselBackground(int background) {
      View carousel = findViewById(2131165245);
      // Only a portrait carousel has its background changed.
      if (carousel instanceof PortraitCarouselView) {
        ((CarouselView) carousel).setBackgroundColor(background);
        carousel.requestLayout();
      }
    }

    private CharSequence makePermissionsString() {
      // Get the list of non-normal permissions
      List<PermissionInfo> permissionInfos =
          new ArrayList<PermissionInfo>(mAsset
              .loadPermissionInfos(AssetInfoActivity.this));
      for (Iterator<PermissionInfo> iter = permissionInfos.iterator();
          iter.hasNext();) {
        PermissionInfo info = iter.next();
        // Normal-protection permissions are dropped, so only the remaining levels are listed.
        if (info.protectionLevel == PermissionInfo.PROTECTION_NORMAL) {
          iter.remove();
        }
      }

      Map<String, List<PermissionInfo>> groupToPermissions =
          groupPermissions(permissionInfos);
      Map<String, String> groupToLabel =
          getPermissionGroupLabels(groupToPermissions.keySet());

      List<CharSequence> sections = new LinkedList<CharSequence>();
      // Groups come in first-seen order because groupPermissions uses a LinkedHashMap.
      for (String group : groupToPermissions.keySet()) {
        String groupLabel = groupToLabel.get(group);
        // Groups without a readable label, including ones whose lookup failed, are left out
        // together with their permissions.
        if (!Util.isEmptyOrSpaces(groupLabel)) {
          List<String> labels = new LinkedList<String>();
          boolean foundFirst = false;
          for (PermissionInfo info : groupToPermissions.get(group)) {
            CharSequence label = info.loadLabel(mPackageManager);
            if (!TextUtils.isEmpty(label)) {
              String labelAsString = label.toString();

              // Capitalize the first letter of the first element.
              if (!foundFirst) {
                // Only the first non-empty label in each group is capitalized; the empty check
                // before it keeps substring(0, 1) valid.
                labelAsString = labelAsString.substring(0, 1).toUpperCase() +
                    labelAsString.substring(1);
                foundFirst = true;
              }
              labels.add(TextUtils.htmlEncode(labelAsString));
            }
          }
          // Each group becomes a bold label followed by a comma-separated list of permission
          // labels; both are HTML-encoded before parsing.
          sections.add(Html.fromHtml("<b>" +
              TextUtils.htmlEncode(groupLabel) + "</b><br>" +
              TextUtils.join(", ", labels)));
        }
      }

      SpannableStringBuilder result = null;
      if (!sections.isEmpty()) {
        result = new SpannableStringBuilder();
        for (CharSequence section : sections) {
          int start = result.length();
          // Each section is preceded by a blank line shrunk to half size, so the result also
          // starts with one; null is returned when no section survives.
          result.append("\n\n");
          int end = result.length();
          result.append(section);
          result.setSpan(new RelativeSizeSpan(0.5f), start, end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
      return result;
    }

    private Map<String, String> getPermissionGroupLabels(
        Collection<String> groups) {
      Map<String, String> results = new HashMap<String, String>();

      for (String group : groups) {
        if (!results.containsKey(group)) {
          try {
            PermissionGroupInfo groupInfo =
                mPackageManager.getPermissionGroupInfo(group, 0);
            String label = groupInfo.loadLabel(mPackageManager).toString();
            results.put(group, label);
          } catch (PackageManager.NameNotFoundException e) {
            // An unknown group is logged and gets no label, which drops it from the text.
            Log.i("Invalid group name: " + group);
          }
        }
      }

      return results;
    }

    private Map<String, List<PermissionInfo>> groupPermissions(
        List<PermissionInfo> permissions) {
      Map<String, List<PermissionInfo>> resultMap =
          new LinkedHashMap<String, List<PermissionInfo>>();
      for (PermissionInfo permission : permissions) {
        // A permission with no group is collected under a null key, which the map accepts.
        String groupName = permission.group;
        if (!resultMap.containsKey(groupName)) {
          resultMap.put(groupName, new LinkedList<PermissionInfo>());
        }
        resultMap.get(groupName).add(permission);
      }
      return resultMap;
    }
  }

  /**
   * Each section's attach runs once: onAttach adds its views and refresh then sets their
   * visibility. mViews records every view added so activate and deactivate can show or hide them
   * together; sections start activated.
   */
  private abstract class Section {
    protected boolean mAttached = false;
    protected boolean mActivated = true;
    protected List<View> mViews = new LinkedList<View>();

    protected abstract void onAttach();

    public abstract void onRefresh();

    public void refresh() {
      // Invisible sections are deactivated without running onRefresh, so their content updates
      // only once they become visible.
      if (isVisible()) {
        activate();
        onRefresh();
      } else {
        deactivate();
      }
    }

    public boolean isVisible() {
      return true;
    }

    public void attach() {
      // A second attach throws instead of adding duplicate views.
      if (mAttached) {
        throw new IllegalStateException("Already attached!");
      }
      mAttached = true;
      onAttach();
      refresh();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T inflateView(int layout) {
      return (T) View.inflate(AssetInfoActivity.this, layout, null);
    }

    protected TwoLineListItem addHeader(int title, int description) {
      TwoLineListItem header = (TwoLineListItem) inflateView(2130903057);
      header.getText1().setText(title);
      // A description id of -1 hides the header's second line.
      if (description != -1) {
        header.getText2().setText(description);
      } else {
        header.getText2().setVisibility(View.GONE);
      }
      addView(header);
      return header;
    }

    protected void addView(View view) {
      // In the landscape layout every added view is padded by the tweaker first.
      if (mPaddingTweaker != null) {
        mPaddingTweaker.addView(view);
      }
      addViewWithoutPadding(view);
    }

    protected void addViewWithoutPadding(View view) {
      // The assert only runs when assertions are enabled.
      assert mAttached;
      mContentContainer.addView(view);
      mViews.add(view);
    }

    protected void makeFocusable(View view) {
      view.setFocusable(true);

      int paddingLeft = view.getPaddingLeft();
      int paddingTop = view.getPaddingTop();
      int paddingRight = view.getPaddingRight();
      int paddingBottom = view.getPaddingBottom();
      // Setting the selector background can replace the view's padding, so the four padding values
      // are saved before and restored after.
      view.setBackgroundResource(android.R.drawable.list_selector_background);
      view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      setViewOnClickListener(view);
    }

    /**
     * The tag plus the click listener added by makeFocusable is what makes onClick dispatch this
     * action code.
     */
    protected void setActionTag(View view, int tag) {
      view.setTag(tag);
      makeFocusable(view);
    }

    public void activate() {
      mActivated = true;
      setVisibility(View.VISIBLE);
    }

    /**
     * Hides every view the section added, its header included.
     */
    public void deactivate() {
      mActivated = false;
      setVisibility(View.GONE);
    }

    private void setVisibility(int visibility) {
      assert mAttached;
      for (View v : mViews) {
        v.setVisibility(visibility);
      }
    }

    public boolean isActivated() {
      return mActivated;
    }
  }

  private class VerticalScrollAnimator implements ValueAnimator.AnimatorUpdateListener {
    View mView;

    private VerticalScrollAnimator(View view) {
      mView = view;
    }

    public void onAnimationUpdate(ValueAnimator animator) {
      // Keeps the horizontal scroll and moves only vertically to the animated value.
      mView.scrollTo(mView.getScrollX(), (Integer) animator.getAnimatedValue());
    }
  }

  private class HeightAnimator implements ValueAnimator.AnimatorUpdateListener {
    View mView;

    private HeightAnimator(View view) {
      mView = view;
    }

    public void onAnimationUpdate(ValueAnimator animator) {
      // Sets the animated value as the layout height and asks for a new layout each frame.
      mView.getLayoutParams().height = (Integer) animator.getAnimatedValue();
      mView.requestLayout();
    }
  }

  private class LoadAssetInfoAction extends BaseAction implements
      AssetService.GetAssetsReceiver {
    public LoadAssetInfoAction() {
      super(AssetInfoActivity.this);
    }

    @Override
    public void prepare() {
      // Requests the asset by server id and tries the cache first; the result counts as cached
      // only if the cache answered and the adapter holds something.
      AssetRequest assetRequest = new AssetRequest();
      assetRequest.addAssetId(mServerAssetId);
      mAssetService.queueGetAssets(assetRequest, this);
      setTriedLoadFromCache(true);
      boolean hasRequestsFromCache =
          mActionRequestManager.doRequestsFromCache(false);
      setLoadedFromCache(hasRequestsFromCache && mAssetAdapter.getCount() > 0);

      if (hasRequestsFromCache) {
        mAsset = mAssetAdapter.getAsset(0);
        // For a non-reviewable asset the loading indicator is hidden as soon as cached data
        // exists.
        if (mAsset != null && !isAssetReviewable()) {
          // Make the loading indicator invisible as soon as we have the
          // info.
          mLoadingIndicator.setVisibility(View.INVISIBLE);
        }
        displayResults();
      }
    }

    @Override
    public void displayResults() {
      // Posted to mHandler so the UI work runs on the handler's thread.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // An empty adapter means the asset could not be loaded and an alert is shown instead.
          if (mAssetAdapter.getNumAssets() > 0) {
            mAsset = mAssetAdapter.getAsset(0);
            getSharedParameters().put("asset", mAsset);
            AssetInfoActivity.this.handleDeferredResultIfNecessary();
            ArrayList<Asset> assets = new ArrayList<Asset>(1);
            assets.add(mAsset);
            VendingDoctor.checkDownloadingAssets(AssetInfoActivity.this, assets);

            // Sections must exist before displayAssetInfo, which refreshes several of them.
            setupContentArea();
            displayAssetInfo();
          } else {
            displayAlertMessage(getString(2131099706),
                getString(2131099707), true);
          }
        }
      });
    }

    @Override
    public void onGetAssetsResponse(List<Asset> validAssets,
        List<Asset> invalidAssets) {
      mAssetAdapter.onGetAssetsResponse(validAssets, invalidAssets);
    }

    @Override
    protected BaseAction getSubAction() {
      // Comments page 0 is loaded next only when an asset was found.
      return mAsset != null ? new LoadCommentsAction(0) : null;
    }
  }

  private class SimilarAssetSection extends Section implements
      View.OnClickListener {
    private AssetItemAdapter mSimilarAssetsAdapter;

    private LinearLayout mAssetsContainer;
    private TextView mNoSimilarAssets;
    private LinearLayout mMoreAssets;
    private View mAssetsLoadingIndicator;
    private boolean mSimilarLoaded;

    public SimilarAssetSection() {
      // A separate adapter holds the similar assets; every change in it refreshes this section.
      mSimilarAssetsAdapter =
          new AssetItemAdapter(AssetInfoActivity.this, mHandler);
      mSimilarAssetsAdapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          refresh();
        }
      });
    }

    protected void onAttach() {
      addHeader(2131099984, 2131099840);

      mAssetsContainer = new LinearLayout(AssetInfoActivity.this);
      mAssetsContainer.setOrientation(LinearLayout.VERTICAL);
      addViewWithoutPadding(mAssetsContainer);

      mMoreAssets = (LinearLayout) inflateView(2130903100);
      // Tag 21 is forwarded to the controller by onClick.
      mMoreAssets.setTag(21);
      setViewOnClickListener(mMoreAssets);
      addViewWithoutPadding(mMoreAssets);

      mNoSimilarAssets = (TextView) inflateView(2130903058);
      mNoSimilarAssets.setText(2131100034);
      mNoSimilarAssets.setEnabled(false);
      addView(mNoSimilarAssets);

      mAssetsLoadingIndicator = inflateView(2130903099);
      addView(mAssetsLoadingIndicator);
    }

    public boolean isVisible() {
      return !mPermissionsExpanded && mAsset != null;
    }

    public void onRefresh() {
      mAssetsContainer.removeAllViews();
      if (!mSimilarLoaded) {
        mAssetsLoadingIndicator.setVisibility(View.VISIBLE);
        mAssetsContainer.setVisibility(View.GONE);
        mMoreAssets.setVisibility(View.GONE);
        mNoSimilarAssets.setVisibility(View.GONE);
      } else {
        final int assetCount = mSimilarAssetsAdapter.getCount();
        if (assetCount > 0) {
          int padding = (int) getResources().getDimension(2131296267);
          for (int i = 0; i < assetCount; i++) {
            View v = mSimilarAssetsAdapter.getView(i, null, mAssetsContainer);
            v.setPadding(padding, v.getPaddingTop(), padding, v.getPaddingBottom());

            makeFocusable(v);
            // makeFocusable installs the activity's click listener; the tag is then set to the row
            // position and this section's listener replaces it, so clicks come to the onClick
            // below.
            v.setTag(i);
            v.setOnClickListener(this);
            mAssetsContainer.addView(v);
          }
          mAssetsContainer.setVisibility(View.VISIBLE);
          mMoreAssets.setVisibility(View.VISIBLE);
          mNoSimilarAssets.setVisibility(View.GONE);
        } else {
          mAssetsContainer.setVisibility(View.GONE);
          mMoreAssets.setVisibility(View.GONE);
          mNoSimilarAssets.setVisibility(View.VISIBLE);
        }
        mAssetsLoadingIndicator.setVisibility(View.GONE);
        if (!isActivated()) {
          deactivate();
        }
      }
    }

    @Override
    public void onClick(View view) {
      // The tag is the row's position in the similar-assets adapter.
      int position = ((Integer) view.getTag()).intValue();

      Asset asset = (Asset) mSimilarAssetsAdapter.getAssets().get(position);
      // The referrer names the current asset as term and the row as index; for example, row 1 adds
      // rowindex=1, plus originalPackage when a package name exists.
      Uri.Builder referralTag =
        getReferrer("asset-similar", null, mAsset.getId(), position);
      if (mAsset.getApplicationPackageName() != null) {
        referralTag.appendQueryParameter("originalPackage",
            mAsset.getApplicationPackageName());
      }
      Intent intent = asset.getViewInfoIntent(AssetInfoActivity.this, referralTag.build());
      startActivity(intent);
    }

    public LoadSimilarAssetsAction getLoadingAction() {
      return new LoadSimilarAssetsAction();
    }

    private class LoadSimilarAssetsAction extends BaseAction implements
        AssetService.GetAssetsReceiver {
      public LoadSimilarAssetsAction() {
        super(AssetInfoActivity.this);
      }

      @Override
      public void prepare() {
        AssetRequest assetRequest = new AssetRequest();
        assetRequest.setQuery(Util.getSearchQueryForRelated(
            mAsset.getApplicationPackageName()));
        // Asks for the first three related assets.
        assetRequest.setStartIndex(0L);
        assetRequest.setNumEntries(3L);
        mAssetService.queueGetAssets(assetRequest, this);
      }

      @Override
      public void displayResults() {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            AssetInfoActivity.this.handleDeferredResultIfNecessary();
            // Marks loading done so the next refresh shows rows or the empty text.
            mSimilarLoaded = true;
            mSimilarAssetSection.refresh();
          }

        });
      }

      @Override
      public void onGetAssetsResponse(List<Asset> validAssets,
          List<Asset> invalidAssets) {
        mSimilarAssetsAdapter.onGetAssetsResponse(validAssets, invalidAssets);
      }
    }
  }

  private class LoadCommentsAction extends BaseAction {
    /**
     * Volatile, so the page number set in the constructor is seen wherever prepare and
     * displayResults run.
     */
    private volatile int mPageNum;

    public LoadCommentsAction(int pageNum) {
      super(AssetInfoActivity.this);
      mPageNum = pageNum;
    }

    @Override
    public void prepare() {
      CommentsRequest commentsRequest =
          CommentUtil.createCommentsRequest(mServerAssetId, mPageNum, mReferrerUri);
      mCommentsService.queueCommentsRequest(commentsRequest);
      AssetInfoActivity.this.mRequestManager.doRequestsFromCache(false);
    }

    public void displayResults() {
      // Reads the service's latest response and hands it to displayComments with this page number.
      displayComments(mCommentsService.getCommentResponse(), mPageNum);
    }

    @Override
    protected BaseAction getSubAction() {
      // Similar assets load after comments only when that section was created.
      return (mSimilarAssetSection != null)
          ? mSimilarAssetSection.getLoadingAction()
          : null;
    }

  }

  private class DownloadSection extends Section {

    private View mDownloadProgressView;
    private MyDownloadsAdapter.DownloadingAssetViewUpdater mViewUpdater;

    @Override
    protected void onAttach() {
      mDownloadProgressView =
          Util.inflateView(2130903052, AssetInfoActivity.this, mContentContainer);
      mViewUpdater = new MyDownloadsAdapter.DownloadingAssetViewUpdater(AssetInfoActivity.this);
      addView(mDownloadProgressView);
    }

    @Override
    public boolean isVisible() {
      // Shown while downloading, installing or uninstalling, and hidden while the permissions list
      // is expanded.
      return !mPermissionsExpanded && mAsset != null &&
          (mAsset.isDownloadingOrInstalling() || mAsset.isUninstalling());
    }

    @Override
    public void onRefresh() {
      // The progress row is first drawn from the asset's own state.
      mViewUpdater.updateView(mDownloadProgressView, mAsset);

      // Skipped after onDestroy has cleared the manager.
      if (mDownloadProgressManager != null) {
        if (mAsset.isDownloading()) {
          // Registers for progress only while downloading, then dispatches once so cached progress
          // shows right away.
          mDownloadProgressManager.registerObserverOnce(mDownloadObserver);
        }
        mDownloadObserver.dispatchChange(false);
      }
    }

    /**
     * Runs on mHandler and ignores self notifications.
     */
    private final ContentObserver mDownloadObserver =
        new ContentObserver(mHandler) {
          public boolean deliverSelfNotifications() {
            return false;
          }

          public void onChange(boolean selfChange) {
            LocalAsset downloadingAsset =
                mAsset.findMatchingLocalAsset(
                    LocalAssetInfo.AssetState.DOWNLOADING);
            // Acts when no local asset is in the DOWNLOADING state or the match is in that state.
            if (downloadingAsset == null ||
                downloadingAsset.getState() ==
                    LocalAssetInfo.AssetState.DOWNLOADING) {
              // Use the latest cached progress; without one the download
              // is marked as cancelled.
              DownloadProgress progress =
                  DownloadProgressManager.getCachedProgress(mAsset);
              // Without cached progress, a downloading local asset is moved to DOWNLOAD_CANCELLED;
              // otherwise the row shows the cached progress.
              if (progress == null) {
                if (downloadingAsset != null) {
                  downloadingAsset.setState(
                      LocalAssetInfo.AssetState.DOWNLOAD_CANCELLED);
                }
              } else {
                mViewUpdater.updateView(mDownloadProgressView, progress);
              }
            }
          }
        };
  }
}
