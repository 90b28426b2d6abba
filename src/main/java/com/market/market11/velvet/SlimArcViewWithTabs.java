/*
 * Draws a stroked strip along the curved bottom edge on top of the SlimArcView background. It also
 * draws a colored underline segment beneath each tab button in the tab_row RadioGroup. Both share
 * one oval rectangle, built from the arc start and end heights and shifted to fit the stroke, and
 * one Paint whose settings are reset before each stroke. Each tab's segment angles come from its
 * edges' horizontal distance to the oval's center.
 */
package com.market.market11.velvet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.market.market11.R;

/**
 * Custom view used for displaying tabs in a SlimArcView.
 */
public class SlimArcViewWithTabs extends SlimArcView {

    /**
     * Reused on every draw, so its color, width and style are set again before each arc.
     */
    private final Paint mTabUnderlinePaint = new Paint();

    private final RectF mArcOvalRectangle = new RectF();

    private final int mUnderlineSelectedColor;

    private final int mUnderlinePressedColor;

    private final int mUnderlineFocusedColor;

    private final int mUnderlineUnselectedPressedColor;

    private final int mUnderlineStripColor;

    public SlimArcViewWithTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();

        mUnderlineSelectedColor = resources.getColor(R.color.tab_underline_selected);
        mUnderlinePressedColor = resources.getColor(R.color.tab_underline_pressed);
        mUnderlineFocusedColor = resources.getColor(R.color.tab_underline_focused);
        mUnderlineUnselectedPressedColor =
                resources.getColor(R.color.tab_underline_unselected_pressed);
        mUnderlineStripColor = resources.getColor(R.color.search_plate_header_tab_underline_color);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The superclass paints the background first, so the strip and underlines land on top of
        // it.
        super.onDraw(canvas);
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int offsetForDropShadowBleeding = getOffsetForDropShadowBlending();
        int arcStart = getArcStartY(canvasHeight, offsetForDropShadowBleeding);
        int arcEnd = getArcEndY(canvasHeight, offsetForDropShadowBleeding);

        // Stroke is 5 scaled by mScreenScaleFactor, e.g. 10 px at a factor of 2.
        float strokeThickness = 5 * mScreenScaleFactor;

        ArcPaintingUtils.getArcOvalRectangleForCurvedBottom(mArcOvalRectangle,
                canvasWidth, canvasHeight, arcStart, arcEnd);

        // Scoot up the drawing rect by half the stroke thickness. This
        // ensures that the bottom stroke is exactly on the edge of the drawn view.
        mArcOvalRectangle.top -= strokeThickness / 2;
        mArcOvalRectangle.bottom -= strokeThickness / 2;

        // Draw the bottom strip
        float angle = ArcPaintingUtils.getArcAngleForBottomCurve(canvasWidth / 2.0f,
                    mArcOvalRectangle.width() / 2.0f);
        mTabUnderlinePaint.setAntiAlias(true);
        mTabUnderlinePaint.setColor(mUnderlineStripColor);
        mTabUnderlinePaint.setStrokeWidth(strokeThickness);
        mTabUnderlinePaint.setStyle(Paint.Style.STROKE);
        // In Canvas angles 90 degrees points straight down, so sweeping (90 - angle) * 2 from
        // angle centers the strip on the bottom; e.g. angle 60 sweeps 60 degrees, from 60 to 120.
        canvas.drawArc(mArcOvalRectangle, angle, (90.0f - angle) * 2, false, mTabUnderlinePaint);

        // Move the rectangle down by half screen pixel to sit nicely under the button.
        mArcOvalRectangle.top += 0.5f * mScreenScaleFactor;
        mArcOvalRectangle.bottom += 0.5f * mScreenScaleFactor;

        // Requires a RadioGroup with id tab_row among this view's descendants; its RadioButton
        // children are the tabs, and other children are skipped.
        RadioGroup buttonStrip = (RadioGroup) findViewById(R.id.tab_row);

        for (int i = 0; i < buttonStrip.getChildCount(); ++i) {
            View childView = buttonStrip.getChildAt(i);
            if (childView instanceof RadioButton) {
                RadioButton childRadio = (RadioButton) childView;
                boolean isChecked = childRadio.isChecked();
                boolean isPressed = childRadio.isPressed();
                boolean isFocused = childRadio.isFocused();
                // -1 marks no underline: a tab that is neither pressed, checked nor focused gets
                // none.
                int underlineColor = -1;

                // Pressed wins over everything, then checked, then focused; a checked tab that is
                // focused uses the focused color, and an unchecked one shows an underline only
                // when focused.
                if (isPressed) {
                    if (isChecked) {
                        underlineColor = mUnderlinePressedColor;
                    } else {
                        underlineColor = mUnderlineUnselectedPressedColor;
                    }
                } else if (isChecked) {
                    if (isFocused) {
                        underlineColor = mUnderlineFocusedColor;
                    } else {
                        underlineColor = mUnderlineSelectedColor;
                    }
                } else {
                    if (isFocused) {
                        underlineColor = mUnderlineFocusedColor;
                    }
                }

                if (underlineColor != -1) {
                    mTabUnderlinePaint.setAntiAlias(true);
                    mTabUnderlinePaint.setColor(underlineColor);
                    mTabUnderlinePaint.setStrokeWidth(strokeThickness);
                    mTabUnderlinePaint.setStyle(Paint.Style.STROKE);
                    float xc = mArcOvalRectangle.centerX();
                    float r = mArcOvalRectangle.width() / 2.0f;

                    // Each edge's offset from the oval's center is turned into an angle on the
                    // oval's radius; the right edge gives the start and the left edge the end, and
                    // their difference is the sweep.
                    double arcSegmentStart = ArcPaintingUtils.getArcAngleForBottomCurve(
                            childRadio.getRight() - xc, r);
                    double arcSegmentEnd = ArcPaintingUtils.getArcAngleForBottomCurve(
                            childRadio.getLeft() - xc, r);

                    canvas.drawArc(mArcOvalRectangle, (float) arcSegmentStart,
                            (float) (arcSegmentEnd - arcSegmentStart), false, mTabUnderlinePaint);
                }
            }
        }
    }
}
