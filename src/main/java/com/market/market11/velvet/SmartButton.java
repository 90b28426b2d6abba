package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button which always fits its text by scaling the text if needed.
 */
public class SmartButton extends Button {

    private float mInitialTextSize;

    public SmartButton(Context context) {
        super(context);

        computeInitialTextSize(context);
    }

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        computeInitialTextSize(context);
    }

    public SmartButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        computeInitialTextSize(context);
    }

    private void computeInitialTextSize(Context context) {
        // Remember the text size set at construction, converted from pixels to sp.
        mInitialTextSize = getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // These hold the measured sizes, not specs, and are restored after the trial measures
        // below.
        final int origWidthMeasureSpec = getMeasuredWidth();
        final int origHeightMeasureSpec = getMeasuredHeight();
        int availableWidth = right - left;
        float textSize = mInitialTextSize;
        // Starting again from the initial size each time lets the text grow back when more width
        // becomes available.
        setTextSize(textSize);

        // Shrink the text one step at a time until it fits the available width.
        while (true) {
            // measure(0, 0) is an UNSPECIFIED spec, which gives the natural width of the text at
            // the current size.
            measure(0, 0);
            if (getMeasuredWidth() <= availableWidth) {
                break;
            }
            textSize -= 1.0f;
            // It stops once the size reaches 1 or below, so the text can still overflow at its
            // smallest size.
            if (textSize <= 1.0f) { // Don't allow tiny text
                break;
            }
            setTextSize(textSize);
        }

        setMeasuredDimension(origWidthMeasureSpec, origHeightMeasureSpec);
    }
}
