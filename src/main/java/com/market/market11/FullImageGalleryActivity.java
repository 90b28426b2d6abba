/*
 * Shows one asset's screenshots full screen, one at a time, with fading previous, next and close
 * controls. onCreate reads the asset id and starting position from the intent, wires every view to
 * the shared click and touch handlers, and starts a load action. Once that action builds
 * mGalleryAdapter, displayCurrentPosition picks the image to show and rotates it when its shape
 * does not match the screen. Taps, flings and left or right d-pad keys are routed to
 * updateControls, moveCurrentPosition or displayCurrentPosition, and mHandler hides the controls
 * again after a delay. Until the adapter exists, display and navigation calls return without
 * effect.
 */
package com.market.market11;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.market.market11.api.AssetService;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;

public class FullImageGalleryActivity extends BaseActivity
    implements View.OnClickListener, View.OnTouchListener, FullImageGalleryAdapter.Listener {

  /**
   * Delay, in milliseconds, before the on-screen controls fade out after they were last shown.
   */
  private static final int ADVANCE_MILLIS = 1500;

  /**
   * Built once in onCreate and reused, so that removeCallbacks in scheduleDismissOnScreenControls
   * can find an earlier posting of the same object.
   */
  private Runnable mDismissOnScreenControlsRunnable;
  private FullImageGalleryAdapter mGalleryAdapter;
  /**
   * Index into mGalleryAdapter of the shown image; moveCurrentPosition only ever sets it within 0
   * to getNumImages() - 1.
   */
  private int mCurrentPosition;
  /**
   * Rotated copy of the current image, reused on redisplays of the same position and cleared on
   * every position change.
   */
  private Bitmap mRotatedBitmap = null;
  /**
   * Null when the intent lacks the extra, in which case nothing is loaded.
   */
  private String mAssetId;

  private LinearLayout mLoadSpinner;
  private LinearLayout mImageErrorLayout;
  private FrameLayout mImageLayout;
  private ImageView mCurrentImageView;
  private View mNextImageView;
  private View mPrevImageView;
  private View mCloseImageView;

  private GestureDetector mGestureDetector;
  private GestureHandler mGestureHandler;

  /**
   * Each control gets its own instance of the fade-out animation, and below of the fade-in
   * animation, each loaded from the same resource.
   */
  private Animation mHideNextImageViewAnimation;
  private Animation mHidePrevImageViewAnimation;
  private Animation mHideCloseImageViewAnimation;
  private Animation mShowNextImageViewAnimation;
  private Animation mShowPrevImageViewAnimation;
  private Animation mShowCloseImageViewAnimation;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.full_image_gallery_screen);

    Intent intent = getIntent();
    mAssetId = intent.getStringExtra("assetid");
    // Defaults to the first image when the extra is absent.
    mCurrentPosition = intent.getIntExtra("full_image_gall_curr_pos", 0);

    mLoadSpinner = (LinearLayout) findViewById(R.id.full_image_gallery_loadspinner);
    mImageLayout = (FrameLayout) findViewById(R.id.full_image_gallery_layout);
    mImageErrorLayout = (LinearLayout) findViewById(R.id.full_image_gallery_errorlayout);
    mCurrentImageView = (ImageView) findViewById(R.id.full_image_gallery_imgview);
    mNextImageView = findViewById(R.id.full_image_gallery_next_image);
    mPrevImageView = findViewById(R.id.full_image_gallery_prev_image);
    mCloseImageView = findViewById(R.id.full_image_gallery_close_image);

    mHideNextImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadeout);
    mHidePrevImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadeout);
    mHideCloseImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadeout);
    mShowNextImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadein);
    mShowPrevImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadein);
    mShowCloseImageViewAnimation =
        AnimationUtils.loadAnimation(this, R.anim.full_gallery_fadein);

    // Each view gets both listeners: clicks go to onClick and raw touches go to the gesture
    // detector through onTouch.
    setActivityAsInputListener(mLoadSpinner);
    setActivityAsInputListener(mImageLayout);
    setActivityAsInputListener(mImageErrorLayout);
    setActivityAsInputListener(mCurrentImageView);
    setActivityAsInputListener(mNextImageView);
    setActivityAsInputListener(mPrevImageView);
    setActivityAsInputListener(mCloseImageView);
    setActivityAsInputListener(findViewById(R.id.master_detail_screen));
    // The dismiss runnable must exist before anything calls scheduleDismissOnScreenControls.
    setupDismissOnScreenControlRunnable();
    mGestureHandler = new GestureHandler();
    // onTouch uses both mGestureHandler and mGestureDetector, so they are created here, before any
    // touch arrives.
    mGestureDetector = new GestureDetector(this, mGestureHandler);

    Button closebutton = (Button) findViewById(R.id.full_image_gallery_finish_button);
    closebutton.setOnClickListener(this);

    // Without an asset id only a toast is shown; mGalleryAdapter stays null, so display and
    // navigation do nothing.
    if(mAssetId != null) {
      ScreenshotGalleryAssetLoadAction loadAction =
          new ScreenshotGalleryAssetLoadAction();
      loadAction.tryLoadFromCacheAndDisplay();
      setAutoStartAction(loadAction);
      // The flag is true only on a fresh start, not when the activity is restored from saved
      // state.
      startSetupActionChain(icicle == null);
    } else {
      displayToast(R.string.error_try_again);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reruns the comparison between image and screen orientation for the new configuration.
    displayCurrentPosition();
  }

  /**
   * onClick and onTouch both dispatch by view id, and views not named in their switches are
   * ignored by both.
   */
  private void setActivityAsInputListener(View v) {
    v.setOnClickListener(this);
    v.setOnTouchListener(this);
  }

  /**
   * Asset state changes do not alter anything on this screen.
   */
  @Override
  public void updateStateDependentUi(String assetId,
                                     LocalAssetInfo.AssetState assetState) {
  }

  /**
   * Adapter callback. Loads that finish for other positions are ignored; displayCurrentPosition
   * asks the adapter again when the user moves to them.
   */
  public void onImageLoaded(int position) {
    if (position == mCurrentPosition) {
      displayCurrentPosition();
    }
  }

  /**
   * Only a failure at the shown position replaces the view with the error layout.
   */
  public void onImageLoadError(int position) {
    if (position == mCurrentPosition) {
      Log.v("onImageLoadError for %d", position);
      displayErrorAtCurrentPosition();
    }
  }

  /**
   * Called by displayResults once the adapter exists, to show the starting position.
   */
  public void onGalleryAdapterLoaded() {
    displayCurrentPosition();
  }

  /**
   * Shows or hides the previous, next and close controls, animating only those whose visibility
   * actually changes. With showIfHidden false, all three are set GONE. Previous needs a position
   * above 0. Next needs a loaded adapter and a position below its last index; for example, with 3
   * images at position 2 the next control is hidden. A control left INVISIBLE by the dismiss
   * runnable counts as not visible, so a later call fades it back in.
   */
  private void updateControls(boolean showIfHidden, boolean scheduleDismiss) {
    boolean postOk =
        showIfHidden && mCurrentPosition > 0 ? true : false;
    boolean nextOk =
        showIfHidden && mGalleryAdapter != null &&
        (mCurrentPosition < mGalleryAdapter.getNumImages() - 1) ? true : false;
    boolean postControlsVisible =
        (mPrevImageView.getVisibility() == View.VISIBLE) ? true : false;
    boolean nextControlsVisible =
        (mNextImageView.getVisibility() == View.VISIBLE) ? true : false;
    boolean closeButtonVisible =
        (mCloseImageView.getVisibility() == View.VISIBLE) ? true : false;

    if (postOk && !postControlsVisible) {
      Animation showMePost = mShowPrevImageViewAnimation;
      mPrevImageView.startAnimation(showMePost);
      mPrevImageView.setVisibility(View.VISIBLE);
    } else if (!postOk && postControlsVisible) {
      Animation hideMePost = mHidePrevImageViewAnimation;
      mPrevImageView.startAnimation(hideMePost);
      mPrevImageView.setVisibility(View.GONE);
    }

    if (nextOk && !nextControlsVisible) {
      Animation showMeNext = mShowNextImageViewAnimation;
      mNextImageView.startAnimation(showMeNext);
      mNextImageView.setVisibility(View.VISIBLE);
    } else if (!nextOk && nextControlsVisible) {
      Animation hideMeNext = mHideNextImageViewAnimation;
      mNextImageView.startAnimation(hideMeNext);
      mNextImageView.setVisibility(View.GONE);
    }

    if (showIfHidden && !closeButtonVisible) {
      Animation showMeClose = mShowCloseImageViewAnimation;
      mCloseImageView.startAnimation(showMeClose);
      mCloseImageView.setVisibility(View.VISIBLE);
    } else if (!showIfHidden && closeButtonVisible) {
      Animation hideMeClose = mHideCloseImageViewAnimation;
      mCloseImageView.startAnimation(hideMeClose);
      mCloseImageView.setVisibility(View.GONE);
    }

    // The fade-out timer runs only when controls were shown, since hiding needs no later
    // dismissal.
    if (showIfHidden && scheduleDismiss) {
      scheduleDismissOnScreenControls();
    }
  }

  /**
   * Fades out whichever controls are visible, using INVISIBLE rather than GONE; updateControls
   * treats both states as hidden.
   */
  private void setupDismissOnScreenControlRunnable() {
    mDismissOnScreenControlsRunnable =
        new Runnable () {
          public void run() {
            if (mNextImageView.getVisibility() == View.VISIBLE) {
              Animation hideMeNext = mHideNextImageViewAnimation;
              mNextImageView.startAnimation(hideMeNext);
              mNextImageView.setVisibility(View.INVISIBLE);
            }
            if (mPrevImageView.getVisibility() == View.VISIBLE) {
              Animation hideMePost = mHidePrevImageViewAnimation;
              mPrevImageView.startAnimation(hideMePost);
              mPrevImageView.setVisibility(View.INVISIBLE);
            }
            if (mCloseImageView.getVisibility() == View.VISIBLE) {
              Animation hideMeClose = mHideCloseImageViewAnimation;
              mCloseImageView.startAnimation(hideMeClose);
              mCloseImageView.setVisibility(View.INVISIBLE);
            }
          }
        };
  }

  private void scheduleDismissOnScreenControls() {
    // Removing any pending run first restarts the countdown on each call, instead of stacking
    // several dismissals.
    mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
    mHandler.postDelayed(mDismissOnScreenControlsRunnable, ADVANCE_MILLIS);
  }

  /**
   * Taps on the image area, spinner, error layout or close control only reveal the controls and
   * restart their timer. The close control does not end the activity; only the finish button calls
   * finish.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.full_image_gallery_layout:
      case R.id.full_image_gallery_imgview:
      case R.id.full_image_gallery_loadspinner:
      case R.id.full_image_gallery_errorlayout:
      case R.id.full_image_gallery_close_image:
        updateControls(true, true);
        break;
      case R.id.full_image_gallery_next_image:
        moveCurrentPosition(1);
        break;
      case R.id.full_image_gallery_prev_image:
        moveCurrentPosition(-1);
        break;
      case R.id.full_image_gallery_finish_button:
        finish();
        break;
      // A tap on the outer screen redisplays the current image instead of revealing the controls.
      case R.id.master_detail_screen:
        displayCurrentPosition();
        break;
      default:
        // Do nothing.
        break;
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
    boolean keyHandled = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        moveCurrentPosition(-1);
        keyHandled = true;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        moveCurrentPosition(1);
        keyHandled = true;
        break;
    }
    return (keyHandled || super.onKeyUp(keyCode, keyEvent));
  }

  /**
   * Records which view delivered the touch so onFling can tell whether it came from the image
   * area. The detector's result decides whether the touch is consumed.
   */
  public boolean onTouch(View v, MotionEvent event) {
    mGestureHandler.setViewId(v.getId());
    return mGestureDetector.onTouchEvent(event);
  }

  /**
   * Out-of-range moves, and moves made before the adapter exists, are ignored; for example, with 5
   * images at position 4, a delta of +1 gives 5, which fails the bound. Clearing mRotatedBitmap
   * makes displayCurrentPosition rotate the new image rather than reuse the old image's copy.
   */
  private void moveCurrentPosition(int delta) {
    if (mGalleryAdapter != null) {
      int newPos = mCurrentPosition + delta;
      if (newPos >= 0 && newPos < mGalleryAdapter.getNumImages()) {
        mRotatedBitmap = null;
        mCurrentPosition = newPos;
        displayCurrentPosition();
      }
    }
  }

  /**
   * Returns a filtered copy rotated about the bitmap's centre. A zero angle, a null bitmap, or
   * running out of memory during the copy all return the input unchanged.
   */
  private static Bitmap rotateBitmap(Bitmap bitmap, float rotDegree) {
    if (rotDegree == 0 || bitmap == null) {
      return bitmap;
    }
    Bitmap rotatedBitmap = null;
    Matrix matrix = new Matrix();
    matrix.setRotate(rotDegree, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
    try {
      rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                          bitmap.getWidth(),
                                          bitmap.getHeight(),
                                          matrix, true);
    } catch (OutOfMemoryError ome) {
      return bitmap;
    }
    return rotatedBitmap;
  }

  /**
   * Decides what the screen shows for mCurrentPosition: the image, or the load spinner while the
   * adapter has no drawable for that position yet.
   */
  private void displayCurrentPosition() {
    // The adapter only exists once the asset has been loaded.
    if (mGalleryAdapter == null) {
      return;
    }
    mGalleryAdapter.clearImageLoadErrors(mCurrentPosition);
    BitmapDrawable bMapDrawable = mGalleryAdapter.getImageAt(mCurrentPosition);
    if (bMapDrawable != null) {
      mCurrentImageView.setImageDrawable(bMapDrawable);
      mImageLayout.setVisibility(View.VISIBLE);
      mImageErrorLayout.setVisibility(View.GONE);
      mLoadSpinner.setVisibility(View.GONE);
      // Square images count as landscape, since only a width below the height makes an image
      // portrait.
      int imageOrientation = Configuration.ORIENTATION_LANDSCAPE;
      if (bMapDrawable.getIntrinsicWidth() < bMapDrawable.getIntrinsicHeight()) {
        imageOrientation = Configuration.ORIENTATION_PORTRAIT;
      }
      int viewOrientation = getResources().getConfiguration().orientation;
      // When image and screen disagree, the image is given a quarter turn. For example, a 480x800
      // portrait image on a landscape screen gets -90 degrees, and an 800x480 image on a portrait
      // screen gets +90.
      if (viewOrientation != imageOrientation) {
        float rotDegrees =
            (imageOrientation == Configuration.ORIENTATION_PORTRAIT)
                ? -90f : 90f;
        // The rotated copy is made once per position and reused on later redisplays, such as after
        // a load callback or a configuration change.
        if (mRotatedBitmap == null ) {
          mRotatedBitmap = rotateBitmap(bMapDrawable.getBitmap(), rotDegrees);
        }
        mCurrentImageView.setImageBitmap(mRotatedBitmap);
      }
      // Showing an image also reveals the controls and schedules their fade.
      updateControls(true, true);
      Log.event("FullImageGalleryActivity displayCurrentPosition() - show "
          + "image position %d", mCurrentPosition);
    } else {
      // INVISIBLE keeps the image frame's layout space while the spinner shows.
      mImageLayout.setVisibility(View.INVISIBLE);
      mImageErrorLayout.setVisibility(View.GONE);
      mLoadSpinner.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Used when the adapter reports a failure at the current position; the controls are shown so the
   * user can move to another image.
   */
  private void displayErrorAtCurrentPosition() {
    mImageLayout.setVisibility(View.INVISIBLE);
    mImageErrorLayout.setVisibility(View.VISIBLE);
    mLoadSpinner.setVisibility(View.GONE);
    updateControls(true, true);
  }

  private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    /**
     * -1 matches none of the switched ids, so a fling is not handled until a touch has recorded a
     * view.
     */
    private int mViewId = -1;

    public void setViewId(int viewId) {
      mViewId = viewId;
    }

    /**
     * Handles flings only from the image area, spinner or error layout, and consumes them there
     * even when they are too short or too steep to navigate. A fling counts when its horizontal
     * span is at least 10 and its vertical span is no larger. For example, from x=200 to x=50 with
     * 40 of vertical drift, 150 >= 10 and 40/150 <= 1, and a negative (leftward) velocityX moves
     * to the next image.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
      boolean gestureHandled = false;

      switch (mViewId) {
          case R.id.full_image_gallery_layout:
          case R.id.full_image_gallery_imgview:
          case R.id.full_image_gallery_loadspinner:
          case R.id.full_image_gallery_errorlayout:
            gestureHandled = true;
            float xDiff = e1.getX() > e2.getX() ?
                (e1.getX() - e2.getX()) : (e2.getX() - e1.getX());
            float yDiff = e1.getY() > e2.getY() ?
                (e1.getY() - e2.getY()) : (e2.getY() - e1.getY());
            if (xDiff >= 10 && yDiff/xDiff <= 1.0f) {
              if (velocityX > 0.0f) {
                moveCurrentPosition(-1);
              } else {
                moveCurrentPosition(1);
              }
            }
            break;
      }
      return gestureHandled;
    }
  }

  /**
   * Loads the asset named by mAssetId and turns it into the gallery adapter. prepare must run
   * before displayResults or isLoadedFromCache, because both use the mAssetAdapter that prepare
   * creates.
   */
  private class ScreenshotGalleryAssetLoadAction extends CacheCheckingBaseAction {
    private AssetItemAdapter mAssetAdapter;

    public ScreenshotGalleryAssetLoadAction() {
      super(FullImageGalleryActivity.this);
    }

    public void prepare() {
      mAssetAdapter = new AssetItemAdapter(FullImageGalleryActivity.this,
                                           mHandler);
      AssetService assetSvc = new AssetService(mRequestManager,
          ServiceLocator.getCacheManager());

      AssetRequest assetReq = new AssetRequest();
      assetReq.addAssetId(mAssetId);
      assetReq.setRetrieveExtendedInfo(true);
      assetSvc.queueGetAssets(assetReq, mAssetAdapter);
      Log.event("FullImageGalleryActivity prepare() - load asset");
    }

    /**
     * Replaces mGalleryAdapter with one built over the loaded asset, and registers the activity
     * for its per-image callbacks before showing the current position.
     */
    public void displayResults() {
      mGalleryAdapter =
          new AssetScreenshotGalleryAdapter(mAssetAdapter);
      mGalleryAdapter.addListener(FullImageGalleryActivity.this);
      onGalleryAdapterLoaded();
      Log.event("FullImageGalleryActivity displayResults() - loaded asset");
    }

    /**
     * Any asset already present in the adapter counts as loaded from cache.
     */
    public boolean isLoadedFromCache() {
      return (mAssetAdapter.getCount() > 0);
    }
  }
}
