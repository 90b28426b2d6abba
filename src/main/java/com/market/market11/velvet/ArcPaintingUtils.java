package com.market.market11.velvet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Paints the background shared by the carousel and the search plate: a vertical gradient, either
 * over a flat rectangle or bounded below by an arc with a drop shadow.
 */
public class ArcPaintingUtils {

    private static final int TOP_COLOR = Color.rgb(0x37, 0x47, 0x4f);
    private static final int BOTTOM_COLOR = Color.rgb(0x26, 0x32, 0x38);
    private static final int SHADOW_COLOR = Color.argb(0x60, 0, 0, 0);

    private static Paint gradientPaint(int screenHeight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The max keeps the gradient's two ends apart when the height is 0. CLAMP repeats the end
        // colours past them.
        paint.setShader(new LinearGradient(0, 0, 0, Math.max(1, screenHeight), TOP_COLOR,
                BOTTOM_COLOR, Shader.TileMode.CLAMP));
        return paint;
    }

    /**
     * Paints the background over the whole rectangle; the gradient spans the screen height, so
     * flat and arc views match.
     */
    public static void drawBackgroundFlat(Canvas canvas, int width, int height, int screenHeight) {
        canvas.drawRect(0, 0, width, height, gradientPaint(screenHeight));
    }

    /**
     * Paints the background down to an arc that starts at arcStartY on both sides and is lowest
     * at arcEndY, with a drop shadow dropShadowSize below the curve.
     */
    public static void drawBackgroundWithCurvedBottom(Canvas canvas, int width,
            int backgroundHeight, int arcStartY, int arcEndY, int dropShadowSize) {
        drawCurvedBottom(canvas, width, arcStartY, arcEndY, dropShadowSize,
                gradientPaint(backgroundHeight));
    }

    /**
     * The same shape as drawBackgroundWithCurvedBottom, filled with one colour.
     */
    static void drawColoredBackgroundWithCurvedBottom(Canvas canvas, int width, int arcStartY,
            int arcEndY, int dropShadowSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        drawCurvedBottom(canvas, width, arcStartY, arcEndY, dropShadowSize, paint);
    }

    private static void drawCurvedBottom(Canvas canvas, int width, int arcStartY, int arcEndY,
            int dropShadowSize, Paint paint) {
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(SHADOW_COLOR);
        // The shadow is the same shape moved down by dropShadowSize and drawn first, so the fill
        // covers it except for the band under the curve.
        canvas.drawPath(curvedBottomPath(width, arcStartY + dropShadowSize,
                arcEndY + dropShadowSize), shadow);
        canvas.drawPath(curvedBottomPath(width, arcStartY, arcEndY), paint);
    }

    private static Path curvedBottomPath(int width, int arcStartY, int arcEndY) {
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, arcStartY);
        // With no dip, the bottom is the straight line at arcStartY.
        if (arcEndY > arcStartY) {
            RectF oval = new RectF();
            getArcOvalRectangleForCurvedBottom(oval, width, 0, arcStartY, arcEndY);
            float angle = getArcAngleForBottomCurve(width / 2.0f, oval.width() / 2);
            // The arc starts at the right end of the chord, which is (width, arcStartY). It sweeps
            // clockwise through 90 degrees, the lowest point, to the left end.
            path.arcTo(oval, angle, 180 - 2 * angle);
        }
        path.lineTo(0, arcStartY);
        path.close();
        return path;
    }

    /**
     * Fills out with the bounding square of the circle whose chord at arcStartY spans the width
     * and whose lowest point is at arcEndY.
     */
    public static void getArcOvalRectangleForCurvedBottom(RectF out, int width, int height,
            int arcStartY, int arcEndY) {
        // The max avoids dividing by zero. Example: width 400, arcStartY 100 and arcEndY 120 give
        // sagitta 20, radius (200² + 20²) / 40 = 1010, and centre y -890.
        float sagitta = Math.max(1, arcEndY - arcStartY);
        float halfWidth = width / 2.0f;
        float radius = (halfWidth * halfWidth + sagitta * sagitta) / (2 * sagitta);
        float centerY = arcEndY - radius;
        out.set(halfWidth - radius, centerY - radius, halfWidth + radius, centerY + radius);
    }

    /**
     * The drawArc angle, in degrees clockwise from 3 o'clock, of the point on the bottom half of
     * a circle of radius r at horizontal offset x from its centre.
     */
    public static float getArcAngleForBottomCurve(float x, float r) {
        // Clamping keeps acos from returning NaN when rounding puts x just past r. In the example
        // above, acos(200 / 1010) is about 78.6 degrees, which gives a sweep of about 22.8.
        return (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, x / r))));
    }
}
