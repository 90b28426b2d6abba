package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stacks a carousel (an ArcView child) over the content, letting the two overlap by the
 * carousel's overlap. A "carousel padder", a view of the content, is sized so that the content
 * starts clear of the carousel; the subclasses say along which side.
 */
public abstract class OverlappingLayout extends FrameLayout {

    private View mCarouselPadder;
    private View mEmptyListCarouselPadder;

    public OverlappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view that is sized so that the content clears the carousel; may be null.
     */
    public void setCarouselPadder(View padder) {
        mCarouselPadder = padder;
        requestLayout();
    }

    /**
     * The view of an empty list, padded the same way.
     */
    public void setEmptyListCarouselPadder(View padder) {
        mEmptyListCarouselPadder = padder;
        requestLayout();
    }

    /**
     * How far the content must keep clear of the carousel, or 0 without a laid-out carousel.
     */
    int getCarouselExtent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the first visible ArcView counts; an invisible or gone carousel leaves an
            // extent of 0.
            if (child instanceof ArcView && child.getVisibility() == View.VISIBLE) {
                ArcView carousel = (ArcView) child;
                // A carousel 300 px across that overlaps by 40 gives 260. The max keeps an overlap
                // larger than the carousel from giving negative padding.
                return Math.max(0, getCarouselSize(carousel) - carousel.getLayoutOverlapInPixels());
            }
        }
        return 0;
    }

    /** The carousel's size across the side that the content clears. */
    abstract int getCarouselSize(View carousel);

    /** Sizes the padder so that it takes up the extent; true when it changed. */
    abstract boolean padToExtent(View padder, int extent);

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are laid out first so that the carousel size read below is current.
        super.onLayout(changed, left, top, right, bottom);
        int extent = getCarouselExtent();
        boolean padded = false;
        if (mCarouselPadder != null) {
            // |= rather than ||, so the second padder is still sized when the first changed.
            padded |= padToExtent(mCarouselPadder, extent);
        }
        if (mEmptyListCarouselPadder != null) {
            padded |= padToExtent(mEmptyListCarouselPadder, extent);
        }
        if (padded) {
            // New padding takes effect only in another layout pass, posted to run after this one.
            // The repeat stops once padToExtent reports no change.
            post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
