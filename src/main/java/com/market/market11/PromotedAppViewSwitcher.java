/*
 * Rotates through promoted assets supplied by an adapter, placing each asset's badge and
 * description into the hidden child and showing it with fade animations. startCycling runs a
 * CycleAssets task on the given Handler. Each run calls changeAsset and posts itself again, after
 * the refresh interval on success or after one second when the next asset is not ready. While a
 * shown asset is only partly loaded, a shared loading bitmap stands in, and the adapter's
 * full-load callback swaps in the real badge. When the switcher is pressed or selected, a
 * highlight frame is drawn over the children around the current badge.
 */
package com.market.market11;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.market.market11.util.RequestIntervalUtil;
import com.market.market11.util.Util;

/**
 * This class manages swapping out {@link PromotedAppView}s as determined by
 * an instance of {@link PromotedAssetSwitcherAdapter}.
 *
 */
public class PromotedAppViewSwitcher extends ViewSwitcher implements
        ViewSwitcher.ViewFactory, PromotedAssetSwitcherAdapter.FullLoadListener {
  /**
   * Loading bitmap shared by all instances and loaded from resources on first use.
   */
  private static Bitmap LOADING_IMAGE_BITMAP = null;

  /**
   * Rotation delay in milliseconds, shared by all instances. It is fetched again only while it is
   * not positive.
   */
  private static long sPromoRefreshInterval = 0;

  private final Context mContext;
  /**
   * Index of the shown asset. It is -1 before any is shown, so the next index computed is 0.
   */
  private int mAssetIndex;
  private PromotedAssetSwitcherAdapter mAdapter;
  private Handler mHandler;
  private CycleAssets mCycleAssets;
  private PromotedAssetSwitcherAdapter.PromotedAssetData mDisplayedPromotedAsset;

  private Drawable mFramePressed;
  private Drawable mFrameSelected;
  /**
   * Set on the first pressed or selected draw; the frame bounds are not recomputed after that.
   */
  private boolean mFrameBoundsComputed;

  public PromotedAppViewSwitcher(Context context, Handler handler) {
    super(context);
    mContext = context;
    mHandler = handler;
    // The return value is ignored; the call only fills the static interval before cycling reads
    // it.
    getPromoRefreshPeriodMs(context);
    init();
  }

  private void init() {
    setFactory(this);
    Animation inAnimation = AnimationUtils.loadAnimation(
        mContext, R.anim.promo_badge_fade_in);
    Animation outAnimation = AnimationUtils.loadAnimation(
        mContext, R.anim.promo_badge_fade_out);
    setInAnimation(inAnimation);
    setOutAnimation(outAnimation);

    Drawable backgroundDrawable = mContext.getResources().getDrawable(
        R.drawable.b_promotion_strip_bg);
    setBackgroundDrawable(backgroundDrawable);

    setFocusable(true);
    setClickable(true);

    Resources res = mContext.getResources();
    mFramePressed = res.getDrawable(R.drawable.b_promo_frame_pressed);
    mFrameSelected = res.getDrawable(R.drawable.b_promo_frame_selected);
  }

  /**
   * Registers this switcher as the adapter's full-load listener. Until an adapter is set,
   * readyToCycle returns false.
   */
  public void setAdapter(PromotedAssetSwitcherAdapter adapter) {
    mAdapter = adapter;
    mAdapter.setFullLoadListener(this);
  }

  public String getCurrentAssetId() {
    return (mDisplayedPromotedAsset == null) ? null : mDisplayedPromotedAsset.getAssetId();
  }

  /**
   * This is called by the {@link ViewSwitcher} during initialization.
   */
  @Override
  public View makeView() {
    View view = Util.inflateView(R.layout.promoted_app_view, mContext);
    // Each new child resets the index, so rotation restarts at asset 0.
    mAssetIndex = -1;
    return view;
  }

  /**
   * Start cycling through the promoted assets.
   */
  synchronized public void startCycling() {
    if (!readyToCycle()) {
      return;
    }
    stopCycling();
    mCycleAssets = new CycleAssets();
    mCycleAssets.run();
  }

  /**
   * Stop cycling through the promoted assets.
   */
  synchronized public void stopCycling() {
    if (mCycleAssets != null) {
      mCycleAssets.stop();
      mCycleAssets = null;
    }
  }

  /**
   * @return Whether or not there's any reason cycling shouldn't start yet.
   */
  public boolean readyToCycle() {
    // Checks the same conditions as changeAsset, so it predicts whether the next rotation can
    // succeed.
    if (mAdapter == null || mAdapter.getNumPromotedAssets() == 0) {
      return false;
    }
    if (mDisplayedPromotedAsset != null && !mDisplayedPromotedAsset.isFullyLoaded()) {
      return false;
    }
    PromotedAssetSwitcherAdapter.PromotedAssetData paData =
        mAdapter.getPromoAssetData(calculateNextAssetIndex());
    return (paData == null) ? false : paData.hasLoadedEnoughForDisplay();
  }

  /**
   * Acts only when the loaded asset holds the same list position as the shown one and the shown
   * one is still partial. It then swaps in the loaded record and redraws the current child with
   * the full badge; loads for other positions are ignored.
   */
  @Override
  public void notifyFullLoadComplete(
      PromotedAssetSwitcherAdapter.PromotedAssetData promotedAssetData) {
    if (mDisplayedPromotedAsset != null &&
        mDisplayedPromotedAsset.getPositionInPromoList() ==
        promotedAssetData.getPositionInPromoList() &&
        !mDisplayedPromotedAsset.isFullyLoaded()) {
      mDisplayedPromotedAsset = promotedAssetData;
      updateBitmapView(getCurrentView());
      invalidate();
    }
  }

  /**
   * Set the {@link PromotedAppView} bitmap to be the one from the currently
   * selected promoted app data.
   *
   * @param view The promoted app view to set the bitmap for.
   */
  private void updateBitmapView(View view) {
    // Requires mDisplayedPromotedAsset to be non-null.
    Bitmap bitmap;
    if (mDisplayedPromotedAsset.isFullyLoaded()) {
      bitmap = mDisplayedPromotedAsset.getPromoBadge();
    } else {
      bitmap = getLoadingBitmap();
    }
    PromotedAppView badgeView = (PromotedAppView) view
        .findViewById(R.id.promoted_badge);
    badgeView.setBitmap(bitmap);
  }

  private Bitmap getLoadingBitmap() {
    Resources resources = mContext.getResources();
    // Resources are decoded once and the bitmap is reused by every instance.
    if (LOADING_IMAGE_BITMAP == null && resources != null) {
      LOADING_IMAGE_BITMAP = ((BitmapDrawable)
          resources.getDrawable(R.drawable.ic_loading_promo)).getBitmap();
    }
    return (LOADING_IMAGE_BITMAP != null) ? LOADING_IMAGE_BITMAP : null;
  }

  /**
   * Cycle to the next promoted app.
   */
  public boolean changeAsset() {
    if (mDisplayedPromotedAsset != null && !mDisplayedPromotedAsset.isFullyLoaded()) {
      return false;
    }
    int nextAssetIndex = calculateNextAssetIndex();
    PromotedAssetSwitcherAdapter.PromotedAssetData paData =
        mAdapter.getPromoAssetData(nextAssetIndex);

    if (paData == null || !paData.hasLoadedEnoughForDisplay()) {
      return false;
    } else {
      mAssetIndex = nextAssetIndex;
      mDisplayedPromotedAsset = paData;

      View nextView = getNextView();
      updateBitmapView(nextView);
      TextView promoDescription = (TextView) nextView
          .findViewById(R.id.promoted_description);
      promoDescription.setText(mDisplayedPromotedAsset.getPromoDescription());

      showNext();

      if (mDisplayedPromotedAsset.isFullyLoaded()) {
        mAdapter.requestPreload(calculateNextAssetIndex(), false);
      }
      return true;
    }
  }

  private int calculateNextAssetIndex() {
    // With 3 assets: -1 gives 0, 1 gives 2, and 2 wraps to 0. Any negative result also becomes 0.
    // Without an adapter there is no upper wrap.
    int nextIndex = mAssetIndex + 1;
    if ((mAdapter != null && nextIndex >= mAdapter.getNumPromotedAssets()) ||
        nextIndex < 0) {
      nextIndex = 0;
    }
    return nextIndex;
  }

  private static long getPromoRefreshPeriodMs(Context context) {
    if (sPromoRefreshInterval > 0) {
      return sPromoRefreshInterval;
    }
    sPromoRefreshInterval =
      RequestIntervalUtil.getRequestIntervalMs(
          RequestIntervalUtil.IntervalType.PROMO_REFRESH);
    return sPromoRefreshInterval;
  }

  /**
   * Cycle through promoted apps.
   */
  private class CycleAssets implements Runnable {
    /**
     * Once set, a run that was already dequeued will not post again, which covers the case that
     * removeCallbacks misses.
     */
    private boolean stopped = false;
    @Override
    synchronized public void run() {
      if (mHandler != null && !stopped) {
        long delay = sPromoRefreshInterval;
        boolean rotated = changeAsset();
        // If we didn't change asset, then try again in a second.
        if (!rotated) {
          // On success the next run waits for the refresh interval; on failure it retries after
          // one second.
          delay = 1000;
        }
        mHandler.postDelayed(this, delay);
      }
    }
    synchronized public void stop() {
      stopped = true;
      if (mHandler != null) {
        mHandler.removeCallbacks(this);
      }
    }
  }

  /**
   * The highlight is drawn after the children so it lies on top. Nothing extra is drawn when the
   * switcher is neither pressed nor selected.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    Drawable frame;
    if (isPressed()) {
      frame = mFramePressed;
    } else if (isSelected()) {
      frame = mFrameSelected;
    } else {
      return;
    }
    if (!mFrameBoundsComputed) {
      computeFrameBounds();
      mFrameBoundsComputed = true;
    }
    frame.draw(canvas);
  }

  private void computeFrameBounds() {
    PromotedAppView v = (PromotedAppView)
        getCurrentView().findViewById(R.id.promoted_badge);
    Rect rect = v.getFrameLocation();
    int[] loc = new int[2];
    v.getLocationInWindow(loc);
    // Grows the badge's frame rect by 5 px on each side, then shifts it down by the top padding.
    // For example, (0,0,304,204) with 10 px padding becomes (-5,5,309,219).
    rect.left -= 5;
    rect.right += 5;
    rect.top -= 5;
    rect.bottom += 5;
    int paddingTop = getPaddingTop();
    rect.top += paddingTop;
    rect.bottom += paddingTop;
    mFramePressed.setBounds(rect);
    mFrameSelected.setBounds(rect);
  }
}
