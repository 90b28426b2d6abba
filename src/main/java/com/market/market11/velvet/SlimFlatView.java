/*
 * A transparent FrameLayout that paints a flat background through ArcPaintingUtils, using its own
 * size and the screen height read once at construction.
 */
package com.market.market11.velvet;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SlimFlatView extends FrameLayout {

    private int mScreenHeight;

    public SlimFlatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) getContext().
                getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mScreenHeight = metrics.heightPixels;

        // A FrameLayout skips onDraw by default; turning this off lets the background be painted.
        setWillNotDraw(false);
    }

    /**
     * Reports non-opaque so views behind it are still drawn.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        ArcPaintingUtils.drawBackgroundFlat(canvas, canvasWidth, canvasHeight, mScreenHeight);
    }
}
