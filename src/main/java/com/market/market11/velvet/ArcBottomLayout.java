/*
 * Lifts each visible child so its bottom follows the curved bottom of the nearest enclosing
 * PortraitCarouselView. After the normal LinearLayout pass, it asks that carousel for the arc's
 * start and end heights, builds the arc's oval, and raises each child by how far the circle rises
 * at two points on it.
 */
package com.market.market11.velvet;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class ArcBottomLayout extends LinearLayout {
    public ArcBottomLayout(Context context) {
        super(context);
    }

    public ArcBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Static, so every instance shares it; each layout overwrites it rather than allocating a new
     * rectangle.
     */
    private static final RectF arcRect = new RectF();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // LinearLayout places the children first; the loop below only shifts those positions up.
        super.onLayout(changed, l, t, r, b);

        PortraitCarouselView parentPcv = null;

        // The first PortraitCarouselView found going upward is used; without one, children keep
        // their normal positions.
        for (ViewParent parent = getParent(); parent != null; parent=parent.getParent()) {
            if (parent instanceof PortraitCarouselView) {
                parentPcv = (PortraitCarouselView) parent;
                break;
            }
        }

        if (parentPcv != null) {
            int dropShadowOffset = parentPcv.getOffsetForDropShadowBlending();
            int startY = parentPcv.getArcStartY(parentPcv.getHeight(), dropShadowOffset);
            int endY = parentPcv.getArcEndY(parentPcv.getHeight(), dropShadowOffset);
            ArcPaintingUtils.getArcOvalRectangleForCurvedBottom(arcRect, parentPcv.getWidth(), parentPcv.getHeight(), startY, endY);
            float arcRadius = arcRect.width() / 2;
            for (int i=0 ; i<getChildCount() ; ++i) {
                View view = getChildAt(i);
                if (view.getVisibility() == VISIBLE) {
                    // Samples a quarter width in from the left edge; offset is radius minus circle
                    // height there, e.g. radius 100 and displacement 60 give sqrt(6400)=80, so
                    // offset 20.
                    float xDisplacementLeft = (view.getLeft()+view.getWidth()/4) - arcRect.centerX();
                    float yDisplacementLeft = (float) Math.sqrt((arcRadius * arcRadius) - xDisplacementLeft * xDisplacementLeft);
                    int leftVerticalOffset = (int) (arcRadius - yDisplacementLeft);

                    float xDisplacementRight = (view.getRight() - view.getWidth()/4) - arcRect.centerX();
                    float yDisplacementRight = (float) Math.sqrt((arcRadius * arcRadius) - xDisplacementRight * xDisplacementRight);
                    int rightVerticalOffset = (int) (arcRadius - yDisplacementRight);

                    // The larger of the two samples, so the child clears the arc at both points.
                    int yOffset = Math.max(leftVerticalOffset, rightVerticalOffset);

                    view.layout(view.getLeft(), view.getTop()-yOffset, view.getRight(), view.getBottom()-yOffset);
                }
            }
        }
    }

}
