package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * The carousel is at the left and overlaps one side of the content; the padder and the rows of
 * the content are padded on the left so that they clear it.
 */
public class LandscapeOverlappingLayout extends OverlappingLayout {

    public LandscapeOverlappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getCarouselSize(View carousel) {
        return carousel.getWidth();
    }

    @Override
    boolean padToExtent(View padder, int extent) {
        // Returning false for an unchanged padding is what ends onLayout's cycle of posted
        // relayouts.
        if (padder.getPaddingLeft() == extent) {
            return false;
        }
        padder.setPadding(extent, padder.getPaddingTop(), padder.getPaddingRight(),
                padder.getPaddingBottom());
        return true;
    }

    /**
     * Pads the view so that it clears the carousel of the LandscapeOverlappingLayout that holds
     * the container; does nothing when no such layout holds it. Safe to call again.
     */
    public static void tweakViewPadding(View view, ViewGroup container, int index) {
        ViewParent parent = container;
        // The search starts at the container itself, so a container that is the layout counts.
        while (parent != null && !(parent instanceof LandscapeOverlappingLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            LandscapeOverlappingLayout layout = (LandscapeOverlappingLayout) parent;
            // The extent is read as it is now, so it is 0 while the carousel has no size yet.
            layout.padToExtent(view, layout.getCarouselExtent());
        }
    }
}
