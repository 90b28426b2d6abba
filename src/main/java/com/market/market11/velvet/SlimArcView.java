/*
 * A container that gives its title area (mTitleArea) a fixed height at the top and places its
 * footer area (mFooterArea) so it ends just above a curved bottom edge, then paints that
 * background with ArcPaintingUtils. onMeasure, onLayout and onDraw all take the curve's heights
 * from getArcStartY and getArcEndY, so the footer's bottom meets the top of the curve. The
 * curvature follows the width and is updated in onSizeChanged.
 */
package com.market.market11.velvet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.market.market11.R;

public class SlimArcView extends ArcView {
    private int mScreenHeight;
    private int mArcCurvature;
    /**
     * Drop shadow depth in pixels: 6 scaled by mScreenScaleFactor and rounded, e.g. 12.5 truncates
     * to 12 at a factor of 2.
     */
    private final int mDropShadowSize;

    public SlimArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mScreenHeight = metrics.heightPixels;

        // Initial curvature is a twentieth of the screen width, e.g. 36 px on a 720 px screen,
        // until onSizeChanged replaces it with a twentieth of the view's own width.
        mArcCurvature = metrics.widthPixels / 20;
        mDropShadowSize = (int) (6 * mScreenScaleFactor + .5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // keep the curvature proportional to the width
        mArcCurvature = w / 20;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int offsetForDropShadowBleeding = getOffsetForDropShadowBlending();
        int arcStart = getArcStartY(canvasHeight, offsetForDropShadowBleeding);
        int arcEnd = getArcEndY(canvasHeight, offsetForDropShadowBleeding);

        // The background's height argument is half the screen height, not this view's height;
        // arcStart lies mArcCurvature above arcEnd.
        ArcPaintingUtils.drawBackgroundWithCurvedBottom(canvas, canvasWidth, mScreenHeight / 2,
                arcStart, arcEnd, mDropShadowSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measurement sets this view's own size; the code below only measures the two
        // children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int origWidthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec) -
                getPaddingLeft() - getPaddingRight();
        final int origHeightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec) -
                getPaddingTop() - getPaddingBottom();
        final int wSpec = View.MeasureSpec.EXACTLY;
        final int hSpec = View.MeasureSpec.EXACTLY;
        final int padding = (int) (6 * mScreenScaleFactor + .5f);

        if (mTitleArea != null) {
            // size title area to the market icon size
            Drawable marketIcon;
            marketIcon = ((ImageView) mTitleArea.findViewById(R.id.market_icon)).getDrawable();
            int fullWidthSpec = View.MeasureSpec.makeMeasureSpec(origWidthSpecSize, wSpec);
            // force the height to fit the image, and leaving room for the drop shadow
            int markerHeight = marketIcon.getIntrinsicHeight() + padding;
            int titleHeightSpec = View.MeasureSpec.makeMeasureSpec(markerHeight, hSpec);
            mTitleArea.measure(fullWidthSpec, titleHeightSpec);
        }

        if (mFooterArea != null) {
            int fullWidthSpec = View.MeasureSpec.makeMeasureSpec(origWidthSpecSize, wSpec);
            // the footer height spec comes from its layout params height
            ArcView.LayoutParams layoutParams = (ArcView.LayoutParams) mFooterArea.getLayoutParams();
            final int footerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    mPaddingTop + mPaddingBottom, layoutParams.height);
            mFooterArea.measure(fullWidthSpec, footerHeightSpec);

            if (mTitleArea != null) {
                final int footerHeight = mFooterArea.getMeasuredHeight();
                final int titleHeight = mTitleArea.getMeasuredHeight();
                final int arcStart = getArcStartY(origHeightSpecSize,
                        getOffsetForDropShadowBlending());

                // If title and footer together reach past the curve's start, the footer is
                // remeasured to exactly fill the gap, e.g. with an arc start of 252, a 60 px title
                // and a 220 px footer (280 > 252), the footer becomes 192 px.
                if (footerHeight + titleHeight > arcStart) {
                    int newHeightSpec = arcStart - titleHeight;
                    mFooterArea.measure(fullWidthSpec,
                            View.MeasureSpec.makeMeasureSpec(newHeightSpec, hSpec));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTitleArea != null) {
            int childWidth;
            int childHeight;
            // Children are placed in this view's own coordinates, starting at its top-left
            // corner.
            final int childLeft = 0;
            final int childTop = 0;

            childWidth = mTitleArea.getMeasuredWidth();
            childHeight = mTitleArea.getMeasuredHeight();
            mTitleArea.layout(childLeft, childTop, childLeft + childWidth,
                    childTop + childHeight);
        }

        if (mFooterArea != null) {
            int childWidth;
            int childHeight;
            final int childLeft = 0;

            childWidth = mFooterArea.getMeasuredWidth();
            childHeight = mFooterArea.getMeasuredHeight();
            // The footer's bottom sits at the arc start for this view's full height, so it ends
            // where the curve begins, matching the limit from onMeasure.
            int bottomParentMargin = b - t;
            int arcStartOverlap = getArcStartY(bottomParentMargin, getOffsetForDropShadowBlending());
            mFooterArea.layout(childLeft, arcStartOverlap - childHeight, childLeft + childWidth,
                    arcStartOverlap);
        }
    }

    /**
     * Y where the curve ends: height less shadow and blending offset, e.g. 400 - 12 - 0 = 388.
     */
    protected int getArcEndY(int canvasHeight, int offsetForDropShadowBleeding) {
        return canvasHeight - mDropShadowSize - offsetForDropShadowBleeding;
    }

    /**
     * Y where the curve begins, one curvature above the arc end; with a 36 px curvature the same
     * example gives 352.
     */
    protected int getArcStartY(int canvasHeight, int offsetForDropShadowBleeding) {
        return canvasHeight - mArcCurvature - mDropShadowSize - offsetForDropShadowBleeding;
    }

    @Override
    public int getLayoutOverlapInPixels() {
        // At height zero the arc start is the negated sum of curvature, shadow and offset, so its
        // absolute value is that sum, e.g. 36 + 12 + 0 = 48.
        return Math.abs(getArcStartY(0, getOffsetForDropShadowBlending()));
    }
}
