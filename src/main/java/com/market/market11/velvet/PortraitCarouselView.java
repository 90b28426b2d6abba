/*
 * Draws the portrait carousel's background, down to an arc with a drop shadow, and reports how far
 * content may overlap it. One geometry ties the members together: arcEndY is the height minus the
 * shadow and the inherited blending offset, and arcStartY is arcEndY minus width/20. Drawing,
 * thumbnail centring, clipping and getLayoutOverlapInPixels all derive from it, so they stay
 * consistent. Measuring takes an exact height or else 220dp, and layout stacks the visible
 * children from the top.
 */
package com.market.market11.velvet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The portrait carousel: thumbnails over a background whose bottom edge is an arc. Its children
 * (title area, footer, the fronted app's views) stack from the top.
 */
public class PortraitCarouselView extends CarouselView {

    /** The height it takes when its parent leaves it free, in dp. */
    private static final int DEFAULT_HEIGHT_DP = 220;

    /**
     * 6dp rounded to the nearest pixel, for example a scale of 1.5 gives (int) (9 + .5) = 9, and
     * 2.0 gives 12.
     */
    private final int mDropShadowSize;
    /**
     * Null until setBackgroundColor is called; from then on drawBackground fills the arc shape
     * with this colour instead of the gradient.
     */
    private Integer mBackgroundColor;

    public PortraitCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDropShadowSize = (int) (6 * mScreenScaleFactor + .5f);
    }

    /**
     * Does not call super: the colour only selects the flat fill in drawBackground, and invalidate
     * repaints.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
    }

    /**
     * Integer division of the width, for example 1080 / 20 = 54 px.
     */
    private int getArcCurvature() {
        return getWidth() / 20;
    }

    /**
     * For example, height 400, shadow 9 and offset 0 give 391.
     */
    int getArcEndY(int height, int offsetForDropShadowBleeding) {
        return height - mDropShadowSize - offsetForDropShadowBleeding;
    }

    /**
     * Continuing the example: 391 - 54 = 337.
     */
    int getArcStartY(int height, int offsetForDropShadowBleeding) {
        return getArcEndY(height, offsetForDropShadowBleeding) - getArcCurvature();
    }

    /**
     * Height minus this sum always equals arcStartY, for example 400 - (54 + 9 + 0) = 337. So the
     * extent that OverlappingLayout pads to puts the content's start where the arc begins.
     */
    @Override
    public int getLayoutOverlapInPixels() {
        return getArcCurvature() + mDropShadowSize + getOffsetForDropShadowBlending();
    }

    @Override
    protected void drawBackground(Canvas canvas, int width, int height) {
        int offset = getOffsetForDropShadowBlending();
        int arcStart = getArcStartY(height, offset);
        int arcEnd = getArcEndY(height, offset);
        if (mBackgroundColor != null) {
            ArcPaintingUtils.drawColoredBackgroundWithCurvedBottom(canvas, width, arcStart,
                    arcEnd, mDropShadowSize, mBackgroundColor);
        } else {
            ArcPaintingUtils.drawBackgroundWithCurvedBottom(canvas, width, height, arcStart,
                    arcEnd, mDropShadowSize);
        }
    }

    /**
     * Centres the thumbnails halfway between the top and the start of the arc.
     */
    @Override
    protected float getThumbnailMidY(int canvasHeight) {
        return getArcStartY(canvasHeight, getOffsetForDropShadowBlending()) / 2.0f;
    }

    /**
     * The clip ends at the lowest point of the arc, so thumbnails are never drawn over the shadow.
     */
    @Override
    protected void setThumbnailClip(Canvas canvas, int canvasWidth, int canvasHeight) {
        canvas.clipRect(0, 0, canvasWidth, getArcEndY(canvasHeight,
                getOffsetForDropShadowBlending()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height is taken from the spec only when it is EXACTLY; otherwise it is 220dp
        // rounded, for example 440 px at scale 2.0.
        int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY
                ? View.MeasureSpec.getSize(heightMeasureSpec)
                : (int) (DEFAULT_HEIGHT_DP * mScreenScaleFactor + .5f);
        measureChildren(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the given bounds and places each child at x = 0. GONE children take no room;
        // INVISIBLE ones still push the next child down.
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }
}
