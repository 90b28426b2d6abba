package com.market.market11.velvet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RatingBar;
import android.widget.TextView;

import com.market.market11.AssetInfoActivity;
import com.market.market11.AssetItemAdapter;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.api.GetImageService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.animation.Animator;
import com.market.market11.compat.animation.AnimatorListenerAdapter;
import com.market.market11.compat.animation.AnimatorSet;
import com.market.market11.compat.animation.LinearInterpolator;
import com.market.market11.compat.animation.ValueAnimator;
import com.market.market11.model.Asset;
import com.market.market11.model.GetImageRequest;
import com.market.market11.model.GetImageResponse;
import com.market.market11.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the view for a carousel.
 *
 * The call setBaseActivity() MUST be done before any content is displayed.
 *
 * To use this class, first call initializeAndLoad to allocate storage for the thumbnails and load
 * the first assets. Further assets are added with load(). When the content is loaded, call
 * trimTrailing(int numToTrim) to get rid of the remaining placeholders.
 *
 * Subclasses draw the background, set the thumbnail clip and give the vertical center of the
 * thumbnails.
 */
public abstract class CarouselView extends ArcView {
    /** Thumbnails' dimensions in dip. */
    private static final int TILE_SIZE = 120;

    /** Thumbnails' deceleration as they scroll and decelerate. */
    private final float mDeceleration;

    /** Scroll distance in pixels up to which a touch still counts as a tap. */
    protected final int mScrollThreshold;

    /** Thumbnails' dimensions in px (after screen density is taken into account). */
    protected final int mTileSize;

    /** The index of the thumbnail currently at the center. */
    protected float mCurrIndexAtCenter;

    /**
     * The index of the centered thumbnail when a scroll animation starts. Tied to
     * mCurrIndexAtCenter.
     */
    private float mOrigIndexAtCenter;

    /** Paint used for drawing thumbnails. */
    private final Paint mThumbnailPaint;

    /** The list of thumbnails. */
    protected Thumbnail[] mThumbnails;

    /** Machinery used to depict fading in of the thumbnails upon initial display of content. */
    private Animator mFadeInSequencer;

    /** Machinery used to depict scrolling. */
    private Animator mScrollSequencer;

    /** A comparator used exclusively to order the thumbnails by distance to the center. */
    private final Comparator<Thumbnail> mDistanceComparator = new Comparator<Thumbnail>() {
        // Orders thumbnails by absolute distance to the center, so index 0 of the sorted list is
        // the nearest one. Sign is ignored, so thumbnails at -1 and +1 tie on distance.
        @Override
        public int compare(Thumbnail object1, Thumbnail object2) {
            if (object1 == object2) {
                return 0;
            } else {
                double d = Math.abs(object1.mDistToCenter) - Math.abs(object2.mDistToCenter);
                if (d != 0) {
                    return (int) (d > 0 ? 1 : -1);
                } else {
                    // Ties on distance are broken by identity hash so that two distinct thumbnails
                    // never compare equal. The int subtraction can overflow for far-apart hash
                    // codes, which flips the sign of the result.
                    return object1.hashCode() - object2.hashCode();
                }
            }
        }
    };

    /**
     * The thumbnails sorted by distance to the center. Kept as a field to avoid having to create
     * a new list each time we reorder the elements.
     */
    private final List<Thumbnail> mZOrder = new ArrayList<>();

    /** Used to avoid creating a new Rect inside drawThumbnail. */
    private final Rect mBitmapSrcRectangle = new Rect();

    /** Reused as the result of getThumbnailCenterLocation. */
    private final Point mCenterPoint = new Point();

    /**
     * Used to store the last Motion Event's X and Y, and compute the distance travelled since the
     * last Motion Event. This is used by scrolling computations.
     */
    private float mLastMotionX, mLastMotionY;

    /** The currently active velocity tracker. */
    private VelocityTracker mVelocityTracker;

    /**
     * The total distance we scrolled since the last down. This takes into account the motion path
     * (i.e. it does not depend on the straight line length between the current position and the
     * last down position, as one may zig-zag back to the last down position even if non-null
     * displacement has occurred).
     */
    private float mDistanceScrolledSinceLastDown;

    /** The base activity instance that generated this view. */
    private BaseActivity mBaseActivity;

    /** The currently fronted asset. Value could be null if there are no loaded assets yet. */
    private Asset mFrontedAsset;

    /** The visibility of the fronted views, View.VISIBLE or View.INVISIBLE. */
    private int mFrontedViewsVisibility;

    /** The view which contains all the frontedviews. */
    protected View mFrontedSnippetView;
    protected TextView mFrontedTitleTextView;
    protected RatingBar mFrontedRatingBar;
    protected TextView mFrontedPriceOrStateView;
    protected TextView mFrontedPromoDescTextView;

    /** Helper class to load images into the thumbnails. */
    private ImageLoader mImageLoader;

    /** The placeholder bitmap to display while a thumbnail has no loaded bitmap. */
    private Bitmap mPlaceholderBitmap;

    /** The index in the thumbnails array of the first asset to load on this page. */
    protected int mIndexOfFirstLoadingAsset;

    /**
     * The dimension that most assets will share, scaled by the screen density. Undefined when we
     * have no assets.
     */
    protected Dimension mCommonBitmapSize;

    /**
     * The dimension that most assets will share. Undefined when we have no assets. This is the
     * unscaled (i.e. raw pixels) dimension.
     */
    protected Dimension mCommonBitmapSizeUnscaled;

    /** List that contains the asset ID's we want to load. */
    private List<String> mImagesToLoad;

    /**
     * The duration in ms between consecutive scroll cycles. Each completed scroll shortens it,
     * down to a lower bound of 20 seconds; touching the view sets it back to 40 seconds.
     */
    private int mCurrAutoAdvanceInterval;

    /** A runnable for triggering the auto-advance. */
    private final Runnable mAutoAdvanceRunnable;

    /** A handler to post the runnable on. */
    private final Handler mAutoAdvanceHandler;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScrollThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
        mTileSize = (int) (TILE_SIZE * mScreenScaleFactor + 0.5f);

        float mpi = context.getResources().getDisplayMetrics().density * 160.0f;
        // Deceleration is expressed in thumbnail indices per second squared. mpi is pixels per
        // inch (density 1.0 gives 160), and dividing by mTileSize turns the pixel-based friction
        // into index units. A larger tile therefore gives a smaller deceleration per index.
        mDeceleration = 1158.2634f * mpi * ViewConfiguration.getScrollFriction() / mTileSize;

        mCurrIndexAtCenter = mOrigIndexAtCenter = 0;

        mThumbnailPaint = new Paint();
        mThumbnailPaint.setAntiAlias(false);
        mThumbnailPaint.setShadowLayer(0, 0, 0, Color.BLACK);

        mPlaceholderBitmap = ((BitmapDrawable) getContext().getResources().getDrawable(2130837589)).getBitmap();

        // 20 seconds initial delay before auto-advancing the page for the first time.
        mCurrAutoAdvanceInterval = 20000;
        // Initialize the runnable
        mAutoAdvanceRunnable = new Runnable() {
            @Override
            public void run() {
                // The auto-advance runs only with two or more thumbnails, and only when the next
                // slot (one index ahead) already holds an asset. Otherwise it does nothing and
                // reschedules nothing, so auto-advance stops until a scroll ends or the view is
                // touched.
                if (hasInteractiveContent() && !isOutsideLoadedRange(mCurrIndexAtCenter, 1.0f)) {
                    setFrontedViewsVisibility(View.INVISIBLE);
                    // Solves distance = v0^2 / (2 * deceleration) for a travel of exactly 1 index,
                    // so the carousel lands on the next thumbnail. For example, a deceleration of
                    // 8 gives v0 = 4 and a duration of 4 / 8 = 0.5 s = 500 ms.
                    float v0 = (float) Math.sqrt(Math.abs(2.0f * mDeceleration * 1.0f));
                    long delta = (long) Math.abs(1000.0f * ((v0 / mDeceleration) / 1.0f));
                    // The negative velocity scrolls toward higher indices, the same direction as a
                    // fling with v0 < 0.
                    createAndRunScrollSequencer(-v0, delta);
                }
            }
        };
        // Initialize the handler
        mAutoAdvanceHandler = new Handler();

        // The constructor posts the first auto-advance, which fires after 20 seconds whether or
        // not content has been loaded by then.
        scheduleAutoAdvance();
    }

    public void setBaseActivity(BaseActivity base) {
        mBaseActivity = base;
        // ImageLoader reads mBaseActivity's request manager in its field initializer, so the
        // loader must be created here, after mBaseActivity has been assigned.
        mImageLoader = new ImageLoader();
        mImagesToLoad = new ArrayList<>();
    }

    /**
     * Binds and sets listeners on the view once it has been inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFrontedSnippetView = findViewById(R.id.fronted_app_snippet_view);
        if (mFrontedSnippetView != null) {
            mFrontedSnippetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchViewAssetInfoIntent(mFrontedAsset);
                }
            });
        }

        mFrontedTitleTextView = (TextView) findViewById(R.id.fronted_title_textview);
        mFrontedRatingBar = (RatingBar) findViewById(R.id.fronted_rating);
        mFrontedPriceOrStateView = (TextView) findViewById(R.id.fronted_price_or_state);
        mFrontedPromoDescTextView = (TextView) findViewById(R.id.fronted_promo_desc);

        if (mFrontedTitleTextView != null) {
            mFrontedTitleTextView.setSelected(true);
        }

        // The fronted views stay hidden until the fade-in or a scroll ends and fills them with an
        // asset.
        setFrontedViewsVisibility(View.INVISIBLE);
    }

    /**
     * Redraws the thumbnails with each of their respective scale factors and locations.
     *
     * @see android.view.View#onDraw(Canvas)
     */
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        drawBackground(canvas, canvasWidth, canvasHeight);

        // Draw all the thumbnails
        if (mThumbnails != null) {
            // Do nothing unless all the bitmaps are ready.
            for (Thumbnail thum : mThumbnails) {
                // Every thumbnail is given a bitmap reference by initializeAndLoad. A null
                // reference means the array is not fully set up yet, so nothing is drawn.
                if (thum.mAssetData.mBitmapRef == null) {
                    return;
                }
            }

            // This also queues image loads for visible placeholders and drops strong bitmap
            // references for off-screen thumbnails. It must run before sorting because the sort
            // reads mDistToCenter.
            computeThumbnailsDisplayState(canvasWidth, canvasHeight);

            // Draw the thumbnails in order of distance to center.
            sortByDistanceToCenter();

            canvas.save();

            // Clip for the thumbnails.
            setThumbnailClip(canvas, canvasWidth, canvasHeight);

            // NOTE: iterate from back to front!
            for (int i = mZOrder.size() - 1; i >= 0; i--) {
                Thumbnail thumbnailToPaint = mZOrder.get(i);
                if (thumbnailToPaint.mIsOffScreen) {
                    continue;
                }

                // This repeats the mIsOffScreen test that was already made against the same
                // bounds, so it only rejects what the line above let through.
                boolean intersectWithClip =
                        thumbnailToPaint.mRectOnScreen.intersects(0, 0, canvasWidth, canvasHeight);
                if (intersectWithClip) {
                    drawThumbnail(canvas, thumbnailToPaint);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Sorts the items by distance to the center.
     */
    private void sortByDistanceToCenter() {
        mZOrder.clear();
        for (Thumbnail item : mThumbnails) {
            mZOrder.add(item);
        }
        Collections.sort(mZOrder, mDistanceComparator);
    }

    /**
     * Precomputes both the scaling factor and the location of the image, along with its distance
     * to the center.
     */
    private void computeThumbnailsDisplayState(int canvasWidth, int canvasHeight) {
        mImagesToLoad.clear();

        for (int i = 0; i < mThumbnails.length; i++) {
            Thumbnail thum = mThumbnails[i];

            // The float index is compared with an int. Only an exact match counts as centered, so
            // a fractional center such as 2.5 leaves every thumbnail with a nonzero distance.
            if (i == mCurrIndexAtCenter) {
                mThumbnails[i].mDistToCenter = 0;
            } else {
                // Take the shorter way around the looping array.
                float offset = i - mCurrIndexAtCenter;
                // The signed distance takes the shorter way around the ring. For 10 thumbnails
                // with center 1, index 9 has offset 8 and wrap 8 - 10 = -2, so -2 is chosen. For
                // center 9, index 0 has offset -9 and wrap 1, so 1 is chosen.
                if (i < mCurrIndexAtCenter) {
                    float offsetWrap = mThumbnails.length + offset;
                    if (Math.abs(offset) < offsetWrap) {
                        mThumbnails[i].mDistToCenter = offset;
                    } else {
                        mThumbnails[i].mDistToCenter = offsetWrap;
                    }
                } else {
                    float offsetWrap = offset - mThumbnails.length;
                    if (Math.abs(offsetWrap) < offset) {
                        mThumbnails[i].mDistToCenter = offsetWrap;
                    } else {
                        mThumbnails[i].mDistToCenter = offset;
                    }
                }
            }

            // Compute the base location of the image on screen for the given index.
            Point p = getThumbnailCenterLocation(thum, canvasWidth, canvasHeight);

            // Compute the location-based alpha for the given index.
            thum.mLocationBasedAlpha = getAlpha(thum, p, canvasWidth, canvasHeight);

            // Compute the scaling factor for given index.
            float scaleFactor = getScalingFactor(thum, p, canvasWidth, canvasHeight);

            // Set the proper bitmap and get its size.
            boolean loadLowRes = false;
            // A bitmap held only softly may have been collected. In that case the placeholder's
            // size is used for layout, and the real image is requested again.
            Bitmap bitmap = thum.mAssetData.mBitmapRef.get();
            if (bitmap == null) {
                bitmap = mPlaceholderBitmap;
                loadLowRes = true;
            }

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Compute the scaling factor for the bitmap.
            float hardScaleFactor = (float) mTileSize / (float)Math.max(bitmapWidth, bitmapHeight);

            // Cap the hardScaleFactor so that we do not blur images when enlarging them.
            if (hardScaleFactor > 1) {
                hardScaleFactor = 1;
            }

            // Compute the rectangle of the thumbnail on screen.
            thum.mRectOnScreen.left = (int) (p.x - (bitmapWidth * hardScaleFactor * scaleFactor / 2));
            thum.mRectOnScreen.top = (int) (p.y - (bitmapHeight * hardScaleFactor * scaleFactor / 2));
            thum.mRectOnScreen.right = (int) (p.x + (bitmapWidth * hardScaleFactor * scaleFactor / 2));
            thum.mRectOnScreen.bottom = (int) (p.y + (bitmapHeight * hardScaleFactor * scaleFactor / 2));

            thum.mIsOffScreen = !thum.mRectOnScreen.intersects(0, 0, canvasWidth, canvasHeight);
            // Do not take any loading action if this thumbnail is off-screen.
            if (loadLowRes && !thum.mIsOffScreen) {
                // Loads are requested only while no scroll animation runs, so fast scrolling does
                // not flood the loader. Images missed during a scroll are picked up on the first
                // frame after it ends.
                if(mScrollSequencer == null) {
                    mImagesToLoad.add(thum.mAssetData.mAsset.getId());
                }
            }

            // Also, if an image is off-screen, do not store a strong reference to its bitmap.
            if (thum.mIsOffScreen) {
                thum.mAssetData.mStrongBitmapRef = null;
            }
        }

        // Queue the array of image to load for processing
        if (!mImagesToLoad.isEmpty()) {
            // mImagesToLoad is reused on every frame. The loader copies the ids it has not seen
            // yet, so repeated frames do not queue duplicates.
            mImageLoader.queueImagesForLoading(mImagesToLoad);
        }
    }

    /**
     * Draws a thumbnail on screen.
     */
    private void drawThumbnail(Canvas canvas, Thumbnail thum) {
        // The final alpha is the product of the location fade and the fade-in. Either one at 0
        // hides the thumbnail.
        mThumbnailPaint.setAlpha((int) (255 * thum.mLocationBasedAlpha * thum.mFadeInAlpha));

        Bitmap bitmap = thum.mAssetData.mBitmapRef.get();
        if (bitmap == null) {
            bitmap = mPlaceholderBitmap;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The source rectangle keeps left and top at 0 from its construction, so only the right
        // and bottom edges need setting to cover the whole bitmap.
        mBitmapSrcRectangle.right = bitmapWidth;
        mBitmapSrcRectangle.bottom = bitmapHeight;

        // Check whether the bitmap is drawn at its original size.
        boolean perfectFit = bitmapWidth == thum.mRectOnScreen.width() &&
                bitmapHeight == thum.mRectOnScreen.height();

        // Filter the bitmap only when it is scaled.
        mThumbnailPaint.setFilterBitmap(!perfectFit);
        canvas.drawBitmap(bitmap, mBitmapSrcRectangle, thum.mRectOnScreen, mThumbnailPaint);
    }

    /**
     * Overrides the base onTouchEvent to allow horizontal scrolling, flinging and tapping on
     * the thumbnails.
     *
     * @see android.view.View#onTouchEvent(MotionEvent)
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Do nothing unless there are thumbnails.
        if (mThumbnails == null) {
            // Touches are always consumed, even with no content, so parents never receive these
            // events.
            return true;
        }

        // Any touch, including every MOVE, cancels the running scroll and pushes the next
        // auto-advance out to 40 seconds without rescheduling it. The next auto-advance is only
        // posted when a later scroll animation ends.
        cancelScrolling();

        final int action = event.getAction();
        final float y = event.getY();
        final float x = event.getX();

        // Ignore touches while the thumbnails fade in.
        if (mFadeInSequencer != null) {
            // Touches during the fade-in are consumed without starting velocity tracking.
            return true;
        }

        // Create velocity tracker if needed.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        // With zero or one thumbnail there is nothing to scroll. An UP on a single-card carousel
        // opens that asset, regardless of where the touch landed.
        if (!hasInteractiveContent()) {
            // Check for tap (but with just 1 card)
            if (action == MotionEvent.ACTION_UP && mThumbnails != null && mThumbnails.length == 1) {
                launchViewAssetInfoIntent(mThumbnails[0].mAssetData.mAsset);
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stop scrolling animation
                mLastMotionX = x;
                mLastMotionY = y;
                // Reset the total distance scrolled.
                mDistanceScrolledSinceLastDown = 0.0f;
                if (mScrollSequencer != null) {
                    mScrollSequencer.cancel();
                }
                setFrontedViewsVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is last minus current, so a finger moving left gives a positive delta
                // and increases the index.
                float deltaX = mLastMotionX - x;
                float deltaY = mLastMotionY - y;

                float travelDistanceInPx =
                        (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                mDistanceScrolledSinceLastDown += travelDistanceInPx;
                mLastMotionX = x;
                mLastMotionY = y;

                // Convert travel distance to index offset
                float distance = getDistanceAlongMotionPath(deltaX, deltaY);

                // Check the range of the travel offset. If the travel offset does not touch the
                // boundary, we can just update the value directly.
                if (isOutsideLoadedRange(mCurrIndexAtCenter, distance)) {
                    mCurrIndexAtCenter = clampToLoadedRange(mCurrIndexAtCenter, distance);
                } else {
                    mCurrIndexAtCenter += distance;
                    mCurrIndexAtCenter = clampToThumbnailArraySize(mCurrIndexAtCenter);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Here, we want to know if we are scrolling, that is, if we want a smooth transition
                // into the animation of the next thumbnail, or if we have only tapped the view, in
                // which case we want to select the element we just tapped on.

                // Acquire the current velocity in the motion path.
                mVelocityTracker.computeCurrentVelocity(1000); // in pixels per second
                float v0 = getVelocityAlongMotionPath(mVelocityTracker);
                float absV = Math.abs(v0);
                int tw = mTileSize;

                // Anything slower than the system minimum fling velocity is treated as a tap or a
                // release, which snaps to the nearest thumbnail.
                if (absV > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    // Scroll to left if v0 < 0; to right otherwise.
                    boolean toLeft = v0 < 0;

                    // Travel distance from current index to the final index assuming infinite
                    // number of thumbnail data (i.e. ignoring the guard bands).
                    float dis = Math.abs(v0 / tw);
                    float t = dis / mDeceleration;
                    float travelDis;
                    travelDis = dis * t - mDeceleration * t * t / 2.0f;

                    // Clamp final index to valid range (ignoring the guard bands).
                    float finalIndex = clampToThumbnailArraySize(
                            mCurrIndexAtCenter + (toLeft ? travelDis : -travelDis));

                    // Adjust travel direction and distance depending on final intended index
                    if (toLeft) {
                        // If we are headed left, scroll to the next thumbnail.
                        travelDis += (float) Math.ceil(finalIndex) - finalIndex;
                        v0 = -(float) Math.sqrt(2.0f * mDeceleration * travelDis);
                    } else {
                        // If we are headed right, scroll to previous thumbnail.
                        travelDis += finalIndex - (float) Math.floor(finalIndex);
                        v0 = (float) Math.sqrt(2.0f * mDeceleration * travelDis);
                    }

                    // Compute the duration of the animation.
                    dis = Math.abs(v0);
                    t = dis / mDeceleration;
                    long delta = (long) Math.abs(1000.0f * t);

                    createAndRunScrollSequencer(v0, delta);
                } else {
                    // If total scroll distance is within threshold, count as a tap.
                    if (mDistanceScrolledSinceLastDown <= mScrollThreshold) {
                        // The list is re-sorted so that the nearest, frontmost thumbnail under the
                        // finger wins when rectangles overlap.
                        sortByDistanceToCenter();
                        for (Thumbnail thumbnail : mZOrder) {
                            if (!thumbnail.mIsOffScreen &&
                                    thumbnail.mRectOnScreen.contains((int)x, (int)y)) {
                                setFrontedViewsVisibility(View.VISIBLE);
                                if (thumbnail.mAssetData.mAsset != null) {
                                    launchViewAssetInfoIntent(thumbnail.mAssetData.mAsset);
                                }
                                // A tap on a thumbnail skips the snap back.
                                return true;
                            }
                        }
                    }

                    // Smoothly snap back to the closest image relative to the current one.
                    float goalLoc = (int) (mCurrIndexAtCenter + 0.5f);
                    boolean toLeft = (goalLoc > mCurrIndexAtCenter);
                    float dis = Math.abs(goalLoc - mCurrIndexAtCenter);

                    // Solve dis = v0*t - Deceleration*t^2/2 for v0. Again, using absolute distance from the
                    // final location of the animation. The minus signs cancel out.
                    v0 = (float) Math.sqrt(2.0f * mDeceleration * dis);

                    // Solve v0 = Deceleration * t for t. Finding duration required
                    float t = v0 / mDeceleration;

                    long delta = (long) Math.abs(1000.0f * t);
                    createAndRunScrollSequencer((toLeft ? -v0 : v0), delta);
                }

                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            default:
                // do nothing.
        }

        return true;
    }

    /**
     * Launch ViewAssetInfoIntent with the given asset.
     *
     * @param asset The asset we want to view the information in ViewAssetInfoIntent.
     */
    private void launchViewAssetInfoIntent(Asset asset) {
        // Throws if asset is null. The fronted click and the single-card tap pass an asset without
        // a null check.
        Intent intent = Asset.getViewAssetInfoIntent(mBaseActivity, asset.getId(),
                AssetInfoActivity.getReferrer("promoted", null, null, -1).build());
        mBaseActivity.startActivity(intent);
    }

    /**
     * Creates and runs the seamless scrolling sequence that goes to the next element in the looping
     * thumbnails array.
     *
     * @param velocity defines direction and magnitude
     * @param scrollDurationMs defines the scrolling duration
     */
    private synchronized void createAndRunScrollSequencer(final float velocity, final long scrollDurationMs) {
        ValueAnimator scrollValAnim =
                ValueAnimator.ofFloat(0, scrollDurationMs).setDuration(scrollDurationMs);
        scrollValAnim.addListener(new AnimatorListenerAdapter() {
            boolean wasCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                wasCanceled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Each frame computes its offset from this starting index rather than adding to
                // the previous frame, so rounding does not build up.
                mOrigIndexAtCenter = mCurrIndexAtCenter;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!wasCanceled) {
                    setFrontedViewsVisibility(View.VISIBLE);
                    // Adding 0.1 before truncating absorbs float error, so a landing at 2.9999
                    // counts as index 3.
                    int indexForCaption = clampToThumbnailArraySize((int) (mCurrIndexAtCenter + 0.1));
                    mFrontedAsset = mThumbnails[indexForCaption].mAssetData.mAsset;
                    updateFrontedViews();
                }
            }
        });
        scrollValAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Calculate the current travel distance from position t:
                // f(t) = v0 * t - deceleration * t^2 / 2
                // velocity will give us the direction of scroll
                float t = (Float) animation.getAnimatedValue() / 1000.f;
                // This is the displacement under constant deceleration. At the end of the
                // duration, t = |v| / deceleration, it reaches v^2 / (2 * deceleration), which is
                // the planned travel. A positive velocity scrolls toward lower indices, so its
                // sign is flipped.
                float s = Math.abs(velocity) * t - mDeceleration * t * t / 2.0f;
                if (velocity > 0) {
                    s = -s;
                }

                synchronized (CarouselView.this) {
                    // If we are going to land outside the boundaries, clamp the absolute scrolling value to the
                    // max valid index automatically.
                    if (isOutsideLoadedRange(mOrigIndexAtCenter, s)) {
                        mCurrIndexAtCenter = clampToLoadedRange(mOrigIndexAtCenter, s);
                        animation.end();
                    }
                    // Only increment the index if we will not end up in the guard band
                    else {
                        mCurrIndexAtCenter = mOrigIndexAtCenter + s;
                        mCurrIndexAtCenter = clampToThumbnailArraySize(mCurrIndexAtCenter);
                    }
                }
                invalidate();
            }
        });

        scrollValAnim.setInterpolator(new LinearInterpolator());

        AnimatorSet animSequence = new AnimatorSet();
        animSequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mScrollSequencer = null;
                // Each completed scroll, canceled or not, shortens the auto-advance delay by 2
                // seconds, down to 20 seconds.
                mCurrAutoAdvanceInterval = Math.max(20000, mCurrAutoAdvanceInterval - 2000);

                scheduleAutoAdvance();
            }
        });
        animSequence.playSequentially(scrollValAnim);
        mScrollSequencer = animSequence;

        animSequence.start();
    }

    /**
     * Returns whether the target of a scroll is outside the loaded range (i.e. a thumbnail at
     * the target position has no asset yet, in which case we want to wait for it to be filled
     * before continuing further).
     *
     * @param origin the origin of the scroll
     * @param distance the distance between origin and target
     */
    protected boolean isOutsideLoadedRange(float origin, float distance) {
        // For example, a goal of 4.5 checks slots 4 and 5, and a goal of exactly 4.0 checks only
        // slot 4. The upper slot wraps to 0 past the end of the array.
        float goal = clampToThumbnailArraySize(origin + distance);
        int goalLow = (int) goal;
        int goalHigh = clampToThumbnailArraySize(goalLow + 1);

        boolean lowThumNull = (mThumbnails[goalLow].mAssetData.mAsset == null);
        boolean highThumNull = (mThumbnails[goalHigh].mAssetData.mAsset == null);

        return (goal == goalLow ? lowThumNull: lowThumNull || highThumNull);
    }

    /**
     * Partially adjusts the scrolling travel distance to the bounds allowed by the current
     * amount of loaded assets. This allows partial scrolls to occur if a part of the
     * destination falls into the loaded range. Also supports looping from the first element
     * to the last element.
     *
     * Assumed that the destination is outside the loaded range.
     *
     * @param origin the origin of the scroll
     * @param distance the distance between origin and target
     * @return the clamped loaded range
     */
    protected float clampToLoadedRange(float origin, float distance) {
        float goal = origin + distance;
        float result = clampToThumbnailArraySize(goal);

        // Branch for the reverse scroll case.
        if (distance < 0) {
            // Going backward past index 0 wraps to the last slot. If that slot has no asset, the
            // scroll stops at 0; otherwise it keeps the wrapped goal.
            if (goal < 0) {
                // Special case if the goal is wrapping around the array to the last elem.
                if (mThumbnails[mThumbnails.length - 1].mAssetData.mAsset == null) {
                    result = 0;
                }
            } else {
                // Here goal is non-negative, and the unwrapped goal is used as it stands.
                result = goal;
            }
        } else {
            // Branch for the forward scroll case: stop right before the first thumbnail
            // without an asset.
            int startNonLoaded = (int) Math.ceil(origin);
            int stopNonLoaded = Math.min((int) Math.ceil(goal), mThumbnails.length - 1);

            for (int i = startNonLoaded; i <= stopNonLoaded; i++) {
                if (mThumbnails[i].mAssetData.mAsset == null) {
                    int j = i - 1;
                    return j;
                }
            }
        }

        return result;
    }

    /**
     * Wraps the given value into [0.0f, mThumbnails.length) by adding or subtracting
     * mThumbnails.length.
     *
     * This allows the travel value to start from the first thumbnail again if it has move out of
     * bound.
     *
     * @param trav is the raw index.
     * @return the wrapped index.
     */
    protected float clampToThumbnailArraySize(float trav) {
        // Loops forever when mThumbnails is empty. Callers assume at least one thumbnail.
        while (trav < 0) {
            trav += (float)mThumbnails.length;
        }
        while (trav >= mThumbnails.length) {
            trav -= (float)mThumbnails.length;
        }

        return trav;
    }

    /**
     * Wraps the given value into [0, mThumbnails.length) by adding or subtracting
     * mThumbnails.length.
     *
     * This allows the travel value to start from the first thumbnail again if it has move out of
     * bound.
     *
     * @param trav is the raw index.
     * @return the wrapped index.
     */
    protected int clampToThumbnailArraySize(int trav) {
        while (trav < 0) {
            trav += mThumbnails.length;
        }
        while (trav >= mThumbnails.length) {
            trav -= mThumbnails.length;
        }

        return trav;
    }

    /**
     * Resets the view, and puts it in a state as if it had just been instantiated.
     */
    public synchronized void reset() {
        // Resets the data.
        mThumbnails = null;
        // mThumbnails is cleared before the animators are canceled. A scroll's end listener that
        // reads mThumbnails would see null, which its wasCanceled flag is there to avoid.
        mIndexOfFirstLoadingAsset = 0;
        mCurrIndexAtCenter = 0;

        if (mFadeInSequencer != null && mFadeInSequencer.isRunning()) {
            mFadeInSequencer.cancel();
        }

        if (mScrollSequencer != null && mScrollSequencer.isRunning()) {
            mScrollSequencer.cancel();
        }

        setFrontedViewsVisibility(View.INVISIBLE);
        invalidate();
    }

    /**
     * Allocates the thumbnails of the carousel and loads the first data into them.
     *
     * @param numThumbnails is the total number of thumbnails we can display in this view.
     * @param firstData is the list of thumbnail data to load first.
     */
    synchronized public void initializeAndLoad(int numThumbnails, ThumbnailAssetData[] firstData) {
        // Initializing a second time is ignored, so reset() must be called before new content can
        // be loaded.
        if (mThumbnails != null) {
            Log.e("Carousel already initialized");
            return;
        }

        mThumbnails = new Thumbnail[numThumbnails];

        // Create the empty thumbnails.
        for (int i=0; i < numThumbnails; i++) {
            mThumbnails[i] = new Thumbnail();
            mThumbnails[i].mFadeInAlpha = 1.f;
            mThumbnails[i].mRectOnScreen = new Rect();
        }

        mIndexOfFirstLoadingAsset = 0;
        // load() also computes the common bitmap size and posts the fade-in, so the placeholders
        // added below are in place before that posted fade-in runs.
        load(firstData);

        // Initialize the remaining portion of data as placeholder data.
        if (mIndexOfFirstLoadingAsset < numThumbnails) {
            for (int i = mIndexOfFirstLoadingAsset; i < numThumbnails; i++) {
                mThumbnails[i].mAssetData = new ThumbnailAssetData();
                mThumbnails[i].mAssetData.mBitmapRef = new SoftReference<>(mPlaceholderBitmap);
            }
        }
    }

    /**
     * Sets unitialized data in the first empty portion of the carousel thumbnail array.
     *
     * @param data is the new array of list content
     */
    synchronized public void load(ThumbnailAssetData[] data) {
        if (mThumbnails == null) {
            Log.e("Carousel array has not been initialized");
            return;
        }

        // A batch that does not fit is rejected whole and nothing from it is stored.
        if (mIndexOfFirstLoadingAsset + data.length > mThumbnails.length) {
            Log.e("Not enough space to host all the assets");
            return;
        }

        for (int i = mIndexOfFirstLoadingAsset;
                     i < mIndexOfFirstLoadingAsset + data.length;
                     i++) {
            mThumbnails[i].mAssetData = data[i-mIndexOfFirstLoadingAsset];
        }

        // Upon first loading, calculate the common size of all images and switch out
        // of waiting state.
        if (mIndexOfFirstLoadingAsset == 0) {
            // Stores the keys of the width and height and their corresponding count.
            Map<Dimension, Integer> dimMap = new HashMap<>();

            int maxIndex = 0;
            Dimension maxKey = null;

            // Go through all assets, and find the most frequent bitmap size.
            for (int i = 0; i < data.length; i++) {
                Bitmap bitmap = mThumbnails[i].mAssetData.mBitmapRef.get();
                if (bitmap != null) {
                    Dimension dim = new Dimension(bitmap.getWidth(), bitmap.getHeight());
                    int count;
                    if (dimMap.containsKey(dim)) {
                        count = dimMap.get(dim) + 1;
                    } else {
                        count = 1;
                    }

                    // On a tie the size reached first keeps the lead, because only a strictly
                    // greater count replaces it.
                    if (count > maxIndex) {
                        maxKey = dim;
                        maxIndex = count;
                    }
                    dimMap.put(dim, count);
                }
            }

            // Calculate the actual common size in px
            int w = (int) (mScreenScaleFactor * maxKey.width + 0.5f);
            int h = (int) (mScreenScaleFactor * maxKey.height + 0.5f);
            mCommonBitmapSize = new Dimension(w, h);
            mCommonBitmapSizeUnscaled = maxKey;

            // Initialize the fronted view with the first loaded asset.
            mFrontedAsset = data[0].mAsset;
            updateFrontedViews();

            // If this is the first load, then we begin to fade in the content.
            post(new Runnable() {
                @Override
                public void run() {
                    createAndRunFadeInSequencer();
                }
            });
        }

        mIndexOfFirstLoadingAsset += data.length;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Gets rid of the remaining, unused thumbnails at the end of the array.
     * @param numToTrim is the number of thumbnails from the end of the array to trim off.
     */
    synchronized public void trimTrailing(int numToTrim) {
        // Copies the first length - numToTrim slots. It assumes numToTrim is no larger than the
        // array length. An index pointing past the new end, such as mCurrIndexAtCenter, is not
        // adjusted here.
        Thumbnail[] largerArray = new Thumbnail[mThumbnails.length - numToTrim];
        System.arraycopy(mThumbnails, 0, largerArray, 0, largerArray.length);
        mThumbnails = largerArray;
    }

    /**
     * Fills out the information for the fronted views. This should generally be called
     * whenever an invisible fronted view becomes visible.
     */
    private void updateFrontedViews() {
        mFrontedTitleTextView.setText(mFrontedAsset.getTitle());

        // The rating shows only for assets that have raters, and it follows the current fronted
        // visibility instead of forcing itself visible.
        if (mFrontedAsset.getNumRaters() > 0) {
            mFrontedRatingBar.setRating((float) mFrontedAsset.getRating());
            mFrontedRatingBar.setVisibility(mFrontedViewsVisibility);
        } else {
            mFrontedRatingBar.setVisibility(View.INVISIBLE);
        }

        AssetItemAdapter.setPriceOrState(mFrontedAsset, mFrontedPriceOrStateView, true);

        if (mFrontedPromoDescTextView != null) {
            mFrontedPromoDescTextView.setText(mFrontedAsset.getPromotionalDescription());
        }
    }

    /**
     * Sets the visibility of the fronted snippet view that (often) overlays the center
     * of the thumbnail view.
     *
     * @param mode is the visibility mode to set
     */
    private void setFrontedViewsVisibility(int mode) {
        mFrontedViewsVisibility = mode;
        if (mFrontedSnippetView != null) {
            mFrontedSnippetView.setVisibility(mode);
        }
        if (mFrontedTitleTextView != null) {
            mFrontedTitleTextView.setVisibility(mode);
        }
        if (mFrontedRatingBar != null) {
            mFrontedRatingBar.setVisibility(mode);
        }
        if (mFrontedPriceOrStateView != null) {
            mFrontedPriceOrStateView.setVisibility(mode);
        }
        if (mFrontedPromoDescTextView != null) {
            mFrontedPromoDescTextView.setVisibility(mode);
        }
    }

    /**
     * Runs the fade in animation sequence only if there are no active sequence currently playing.
     * The order of fade in is such that the closest images to the center appears first.
     *
     * Each stage fades in the thumbnails at the same distance from the center and takes the
     * same amount of time, regardless of the number of thumbnails in it.
     */
    private synchronized void createAndRunFadeInSequencer() {
        // Check if scrolling is on going.
        if (mScrollSequencer != null) {
            return;
        }

        // Check if the thumbnails exist and all bitmaps are given.
        if (mThumbnails == null) {
            return;
        }

        for (Thumbnail thum : mThumbnails) {
            // The fade-in needs a bitmap reference on every thumbnail, the same condition onDraw
            // requires before drawing.
            if (thum.mAssetData.mBitmapRef == null) {
                return;
            }
        }

        // Initialize the animation sequencer
        AnimatorSet animSequence = new AnimatorSet();

        // Compute the layout.
        int canvasHeight = getBottom() - getTop();
        int canvasWidth = getRight() - getLeft();
        // Layout is computed from the current view bounds so that mIsOffScreen and mDistToCenter
        // are known before stages are built. Only visible thumbnails are made transparent.
        computeThumbnailsDisplayState(canvasWidth, canvasHeight);

        // Temporarily set all the fade-in alphas to zero.
        for (Thumbnail thum : mThumbnails) {
            if (!thum.mIsOffScreen) {
                thum.mFadeInAlpha = 0;
            }
        }

        // Force a redraw with the desired alpha. The initial redraw will be for the
        // fully transparent thumbnails that will then be faded in properly.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });

        int distance = 0;
        List<Animator> animatorList = new ArrayList<>();
        while (true) {
            final Set<Thumbnail> toFadeIn = new HashSet<>();

            // Stage n fades in the thumbnails whose distance is within 0.0001 of n. The first
            // distance with no visible thumbnail ends the stages, so any that are further out keep
            // alpha 1 from the start.
            for (Thumbnail thum : mThumbnails) {
                if (!thum.mIsOffScreen &&
                        (Math.abs(Math.abs(thum.mDistToCenter) - distance)) < 0.0001) {
                    toFadeIn.add(thum);
                }
            }

            if (toFadeIn.isEmpty()) {
                break;
            }

            // Each stage lasts 250 ms whatever its size. Stages run one after another, so for
            // example three stages take 750 ms.
            ValueAnimator currStage = ValueAnimator.ofFloat(0.0f, 1.f).setDuration(250);
            currStage.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (Float) animation.getAnimatedValue();
                    for (Thumbnail thum : toFadeIn) {
                        thum.mFadeInAlpha = val;
                    }
                    invalidate();
                }
            });

            animatorList.add(currStage);

            distance++;
        }

        // If nothing to play, skip it.
        if (animatorList.size() == 0) {
            return;
        }

        animSequence.playSequentially(animatorList.toArray(new Animator[0]));

        // Add a listener to the animation sequencer to indicate that the fade in
        // animation is done.
        animSequence.addListener(new AnimatorListenerAdapter() {
            boolean wasCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                wasCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!wasCanceled) {
                    setFrontedViewsVisibility(View.VISIBLE);
                    int indexForCaption = clampToThumbnailArraySize((int) (mCurrIndexAtCenter + 0.1));
                    mFrontedAsset = mThumbnails[indexForCaption].mAssetData.mAsset;
                    updateFrontedViews();

                    // mFadeInSequencer is cleared only on normal completion. After a cancel it
                    // stays set, and onTouchEvent keeps ignoring touches.
                    mFadeInSequencer = null;
                }
            }
        });
        mFadeInSequencer = animSequence;
        mFadeInSequencer.start();
    }

    /**
     * Computes the alpha of a thumbnail from its distance to the center of the canvas.
     * The alpha goes linearly from 1.0 at the center to 0.5 at a quarter of the thumbnail
     * dimension, then to 0.45 at a quarter of the canvas dimension, then to 0.2 at the edge.
     *
     * @param canvasDimension is the canvas dimension
     * @param thumbnailDimension is the dimension of the thumbnail. Depends on whether this is
     * the height or width of the thumbnail.
     * @param thumbnailCenterLocation is the thumbnail location.
     */
    protected static float getAlpha(int canvasDimension, int thumbnailDimension, int thumbnailCenterLocation) {
        final float afterAlphaIsHalf = 0.45f;

        // Integer division truncates each breakpoint. For example, a canvas of 480 gives a center
        // of 240 and a quarter of 120.
        int offset = Math.abs(thumbnailCenterLocation - canvasDimension/2);

        if (offset < thumbnailDimension/4) {
            // Close to the center, decrease linearly from 1.0 to 0.5
            return interpolate(0, 1.0f, thumbnailDimension / 4, 0.5f, offset);
        } else if (offset < canvasDimension/4) {
            // Decrease linearly from 0.5 to 0.45
            return interpolate(thumbnailDimension/4, 0.5f, canvasDimension/4, afterAlphaIsHalf, offset);
        } else {
            // Decrease linearly from 0.45 to 0.2
            return interpolate(canvasDimension / 4, afterAlphaIsHalf, canvasDimension / 2, 0.2f, offset);
        }
    }

    /**
     * Interpolates based on two points to determine new y value at given x.
     */
    protected static float interpolate(int x1, float y1, int x2, float y2, int x) {
        // Integer x values are promoted by the float difference, so the result is fractional. x2
        // must differ from x1: a thumbnail dimension under 4 makes the first segment 0/0.
        return (y1 + ((x-x1) * (y2-y1))/(x2-x1));
    }

    /**
     * Draws the background of the view.
     */
    abstract protected void drawBackground(Canvas canvas, int screenWidth, int screenHeight);

    /**
     * Computes the y-axis mid point for the thumbnails.
     */
    abstract protected float getThumbnailMidY(int canvasHeight);

    /**
     * Sets the clips for the thumbnail canvas.
     */
    abstract protected void setThumbnailClip(Canvas canvas, int canvasWidth, int canvasHeight);

    /**
     * Specifies the location of the image to be drawn on screen.
     */
    protected Point getThumbnailCenterLocation(Thumbnail thum, int canvasWidth, int canvasHeight) {
        float canvasMidX = canvasWidth/2.0f;
        float canvasMidY = getThumbnailMidY(canvasHeight);

        // Get the correction scale factor in order to compute the exact tile size since
        // its size swill change significantly depending on the dpi.
        float scaleFactor = (float) mTileSize / (float) mCommonBitmapSize.width;
        if (scaleFactor > 1.0f) {
            scaleFactor = 1.0f;
        }

        float coefX = mCommonBitmapSize.width * scaleFactor;
        // The 0.9 power spaces thumbnails slightly closer together the further they are from the
        // center. For example, one index of 100 px lands at about 63 px and two indices at about
        // 118 px.
        float xVal = (float) Math.pow(Math.abs(thum.mDistToCenter) * coefX, 0.9);

        // Thumbnails before the center go to the left.
        if ((thum.mDistToCenter < 0)) {
            xVal = -xVal;
        }

        mCenterPoint.x = (int) (canvasMidX + xVal);
        mCenterPoint.y = (int) canvasMidY;
        return mCenterPoint;
    }

    /**
     * Specifies the scale factor for an image, smaller the further it is from the horizontal
     * center of the canvas.
     * This function is called by computeThumbnailDisplayState, which is called at the beginning
     * of onDraw.
     *
     * @param thum is the thumbnail in use
     * @param p is the position to center the thumbnail on
     * @param width is the width of the canvas
     * @param height is the height of the canvas
     */
    protected float getScalingFactor(Thumbnail thum, Point p, int width, int height) {
        float offRightEdge = p.x - width / 2.0f;
        // Shrinks linearly to 0.6 at half a canvas width off center or more. For example, 120 px
        // off on a 480 px canvas is 0.25, which gives a scale of 0.8.
        float displacementPercentage = Math.abs(offRightEdge / (float) width);
        if (displacementPercentage > 0.5f) {
            displacementPercentage = 0.5f;
        }
        return 1.0f - displacementPercentage * 0.8f;
    }

    /**
     * Returns the velocity along the motion path.
     */
    protected float getVelocityAlongMotionPath(VelocityTracker velocityTracker) {
        return velocityTracker.getXVelocity();
    }

    /**
     * Converts the travel distance along the motion path to index offset on screen. That is,
     * when an image travels the common bitmap width along the motion path, we have traveled
     * 1 index.
     *
     * This function assumes that the motion path of the thumbnail is linear.
     */
    protected float getDistanceAlongMotionPath(float deltaX, float deltaY) {
        // Only horizontal movement counts. One common bitmap width of drag equals one index.
        return deltaX / mCommonBitmapSize.width;
    }

    /**
     * Specifies the alpha value based on the thumbnail's horizontal location.
     *
     * This function is called by computeThumbnailDisplayState, which is called at the beginning
     * of onDraw.
     */
    protected float getAlpha(Thumbnail thumbnail, Point p, int width, int height) {
        return getAlpha(width, mCommonBitmapSize.width, p.x);
    }

    /**
     * Cancels the scrolling sequence.
     */
    private void cancelScrolling() {
        if (mScrollSequencer != null && mScrollSequencer.isRunning()){
            mScrollSequencer.cancel();
        }

        // Stop the pending auto-advance and use a longer delay for the next one.
        mAutoAdvanceHandler.removeCallbacks(mAutoAdvanceRunnable);
        // The delay is only set here, not posted. The next auto-advance is posted when a scroll
        // animation ends.
        mCurrAutoAdvanceInterval = 40000;
    }

    /**
     * Schedules the next auto-advance.
     */
    private void scheduleAutoAdvance() {
        mAutoAdvanceHandler.postDelayed(mAutoAdvanceRunnable, mCurrAutoAdvanceInterval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAutoAdvanceHandler.removeCallbacks(mAutoAdvanceRunnable);
        scheduleAutoAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAutoAdvanceHandler.removeCallbacks(mAutoAdvanceRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * @return true if there is something for the user to interact with on display.
     */
    private boolean hasInteractiveContent() {
        return mThumbnails != null && mThumbnails.length > 1;
    }

    /**
     * @return half the height of the common bitmap as drawn, in pixels.
     */
    protected int getHalfBitmapHeightInPixels() {
        // The division is integer before the float conversion, so an odd height loses half a
        // pixel.
        float height = (float) (mCommonBitmapSizeUnscaled.height / 2);
        float val = (float) mTileSize / (float) Math.max(mCommonBitmapSizeUnscaled.width,
                                                         mCommonBitmapSizeUnscaled.height);
        val = Math.min(1f, val);
        return (int) (height * val);
    }

    /**
     * Type that is associated with a bitmap. It is a reference to an App, along with a reference
     * to a bitmap.
     */
    public static class ThumbnailAssetData {
        public Asset mAsset;

        public SoftReference<Bitmap> mBitmapRef;

        /** A hard reference keeping the bitmap alive while the thumbnail is on screen. */
        public Bitmap mStrongBitmapRef;
    }

    static class Thumbnail {
        /** Holds the Asset and Bitmap for an item. */
        ThumbnailAssetData mAssetData;

        /** The alpha value as a result of the computation from fade in. */
        float mFadeInAlpha;

        /** The alpha value as a result of the computation from the location on screen */
        float mLocationBasedAlpha;

        /** The computed and cached distance to the center. */
        float mDistToCenter;

        /**
         * Cache whether or not the image is off the screen, i.e. whether its rect does not
         * intersect with (0, 0, canvasWidth, canvasHeight).
         */
        boolean mIsOffScreen;

        /** The computed and cached rectangle of the thumbnail image when drawn on screen. */
        Rect mRectOnScreen;
    }

    /** A small class to represent the Width and Height of an image. */
    static class Dimension {
        int width;
        int height;

        public Dimension(int width, int height) {
            super();
            this.width = width;
            this.height = height;
        }

        /**
         * equals and hashCode compare width and height, so Dimension can serve as the HashMap key
         * when counting bitmap sizes.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof Dimension)) {
                return false;
            } else {
                Dimension other = (Dimension) o;
                return (width == other.width && height == other.height);
            }
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = hash * 31 + width;
            return hash * 31 + height;
        }
    }

    private class ImageLoader {
        List<String> mAssetIdList = new ArrayList<>();
        Set<String> mPendingRequests = new HashSet<>();
        /**
         * This runs when ImageLoader is constructed and needs mBaseActivity to be set already,
         * which setBaseActivity ensures.
         */
        private RequestManager mRequestManager = mBaseActivity.getRequestManager();

        GetImageService mService = new GetImageService(mRequestManager,
                new GetImageService.GetImageReceiver() {
                    @Override
                    public void onGetImageResponse(GetImageRequest request, final GetImageResponse response) {
                        String assetId = request.getAssetId();

                        // Inserts the bitmap into all the matching on-screen thumbnails
                        final Thumbnail[] thumbnails = mThumbnails;
                        for (Thumbnail thum : thumbnails != null ? thumbnails : new Thumbnail[0]) {
                            // Only visible thumbnails receive the image. A thumbnail that scrolled
                            // away keeps its placeholder and is requested again when it becomes
                            // visible.
                            if (!thum.mIsOffScreen && thum.mAssetData.mAsset != null && thum.mAssetData.mAsset.getId().equals(assetId)) {
                                thum.mAssetData.mBitmapRef = new SoftReference<>(response.getImage());
                                if (!thum.mIsOffScreen) {
                                    thum.mAssetData.mStrongBitmapRef = response.getImage();
                                }

                                // The callback thread is not known from this code, so the redraw
                                // goes through the activity's handler.
                                mBaseActivity.postOnHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        invalidate();
                                    }
                                });
                            }
                        }

                        // Remove from the list of pending request
                        mPendingRequests.remove(assetId);

                        // Batches run one at a time: the next batch starts only after every
                        // request in the current one has answered.
                        if (mPendingRequests.isEmpty()) {
                            loadNextBatch();
                        }
                    }
                });

        public ImageLoader() {
        }

        /**
         * Loads the next batch of images described by mAssetIdList.
         */
        synchronized void loadNextBatch() {
            int numRequests;
            int batchSize = 10;

            if (!mAssetIdList.isEmpty()) {
                numRequests = Math.min(mAssetIdList.size(), batchSize);
                for (int i = 0; i < numRequests; i++) {
                    // Takes ids in first-in, first-out order, at most 10 per batch.
                    String assetId = mAssetIdList.remove(0);
                    mPendingRequests.add(assetId);
                    mService.getImage(assetId, Asset.AppImageUsage.PROMO_BADGE, 0);
                }
                mRequestManager.doRequestsFromCache(true);
            }
        }

        /**
         * Adds the list of asset Ids to an existing list of images to load.
         * @param assetIdList is the list of asset Ids whose images to load.
         */
        synchronized void queueImagesForLoading(List<String> assetIdList) {
            for (String id : assetIdList) {
                // Ids already waiting are not added again. Ids already in flight are not checked,
                // so they can be queued again.
                if (!mAssetIdList.contains(id)) {
                    mAssetIdList.add(id);
                }
            }

            if (mPendingRequests.isEmpty()) {
                loadNextBatch();
            }
        }
    }
}
