package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The carousel is on top and the content scrolls under it; the padder is a list header as tall
 * as the part of the carousel that the content must clear.
 */
public class PortraitOverlappingLayout extends OverlappingLayout {

    public PortraitOverlappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getCarouselSize(View carousel) {
        return carousel.getHeight();
    }

    @Override
    boolean padToExtent(View padder, int extent) {
        ViewGroup.LayoutParams params = padder.getLayoutParams();
        // A padder with no layout params yet reports no change, so no relayout is posted.
        if (params == null || params.height == extent) {
            return false;
        }
        params.height = extent;
        // The params are set back through setLayoutParams so that the view requests a new layout;
        // changing the height field alone does not.
        padder.setLayoutParams(params);
        return true;
    }
}
