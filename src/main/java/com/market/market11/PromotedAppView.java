/*
 * Draws one promotional badge: a filled background box, the bitmap scaled and centered into a box
 * two thirds as high as it is wide, a frame drawable around it, and a mirrored, fading strip of
 * the badge's bottom rows beneath it. setBitmap must be called first; onDraw draws nothing until a
 * bitmap is set, and setBitmap also builds the shaders the reflection uses. Sizes are recomputed
 * in onDraw whenever the view width changes, so each draw reuses the same rects, matrices and
 * paints.
 */
package com.market.market11;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * This is a simple view that displays a promoted application bitmap.
 *
 */
public class PromotedAppView extends View {
    /**
     * The bitmap being drawn. A square input is replaced by a copy with a one-pixel transparent
     * border; other bitmaps are kept as given.
     */
    private Bitmap mBadgeBitmap;

    private Paint mBitmapPaint;
    private Paint mBackgroundPaint;

    // Reusable objects.
    private RectF mBitmapSrcRect;
    private RectF mBitmapDstRect;
    private Matrix mBadgeBitmapDrawMatrix;
    private int mBadgeWidth;
    private int mBadgeHeight;
    /**
     * View width the cached sizes were computed for. It starts at 0, so the first draw with a
     * nonzero width runs calculateDimensions.
     */
    private int mViewWidth;

    private int mReflectionHeight;
    /**
     * Vertical gradient over y 0..1, stretched onto the reflection strip by mReflectionMatrix. In
     * DST_OUT the bitmap keeps 1 minus the gradient's alpha: nothing where the gradient is opaque,
     * and about 37% (1 - 160/255) where its alpha is 0xa0.
     */
    private Shader mReflectionShader;
    private Shader mReflectionBitmapShader;
    private Shader mReflectionComposedShader;
    private Matrix mReflectionMatrix;
    /**
     * Translation applied before the vertical flip, so a badge row y is drawn at
     * mReflectionYOffset - y.
     */
    private int mReflectionYOffset;
    /**
     * Top of the mirrored strip, which covers the badge's last mReflectionHeight rows.
     */
    private int mReflectionYTop;
    private Paint mReflectionPaint;

    private Drawable mFrame;

    // Additional offset for drawing the reflection.
    private int mFrameOffset;
    private int mFrameBlackOffset;

    public PromotedAppView(Context context) {
        super(context);
        init(context);
    }

    public PromotedAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Helper for both constructors.
     */
    private void init(Context context) {
        // These objects are created once and only mutated in onDraw, so drawing allocates nothing.
        mBitmapSrcRect = new RectF(0, 0, 0, 0);
        mBitmapDstRect = new RectF(0, 0, 0, 0);
        Resources resources = context.getResources();

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(resources.getColor(R.color.themeDarkText));

        // Reflection data.
        mReflectionPaint = new Paint();
        mReflectionMatrix = new Matrix();
        mReflectionShader = new LinearGradient(0f, 0f, 0f, 1.0f,
                0xff000000, 0xa0000000, Shader.TileMode.CLAMP);

        // Misc initialization.
        mBadgeBitmapDrawMatrix = new Matrix();
        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);

        mFrame = resources.getDrawable(R.drawable.b_promo_frame);

        // Computed data
        final float density = resources.getDisplayMetrics().density;
        // Height of the reflection we're going to draw on the bitmap.
        mReflectionHeight = (int) (12 * density);

        mFrameOffset = (int) (2 * density);
        mFrameBlackOffset = (int) (6 * density);
    }

    /**
     * The bitmap must be non-null, since its width is read at once. The composed shader is rebuilt
     * for each new bitmap. No invalidate is issued here, so the caller must trigger a redraw.
     */
    public void setBitmap(Bitmap bitmap) {
        mBadgeBitmap = bitmap;
        // Only square bitmaps are padded; for example, a 48x48 icon becomes 50x50 while a 300x200
        // badge is used as is.
        if (mBadgeBitmap.getWidth() == mBadgeBitmap.getHeight()) {
            mBadgeBitmap = convertAppIconToPromoBadge(mBadgeBitmap);
        }
        mReflectionBitmapShader = new BitmapShader(mBadgeBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mReflectionComposedShader = new ComposeShader(mReflectionBitmapShader,
                mReflectionShader, new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Take an app icon bitmap, and expand it so that it has a transparent
     * border of 1px around all sides.
     */
    public static Bitmap convertAppIconToPromoBadge(Bitmap appIconBitmap) {
        final int width = appIconBitmap.getWidth();
        final int height = appIconBitmap.getHeight();
        // A new ARGB_8888 bitmap starts fully transparent, so the one-pixel ring left unwritten
        // stays transparent.
        Bitmap result = Bitmap.createBitmap(width + 2, height + 2,
                Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        appIconBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The source pixels are written with a stride equal to the source width, starting at
        // (1,1), which leaves one free pixel on every side.
        result.setPixels(pixels, 0, width, 1, 1, width, height);
        return result;
    }

    /**
     * Width and height are taken straight from the spec sizes, whatever the modes are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getSize(widthMeasureSpec);

        // We don't use the height mode since we're always going to fill the
        // width.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthMode, height);
    }

    /**
     * The bitmap is scaled with ScaleToFit.CENTER, so its aspect ratio is kept and any spare area
     * shows the background box. The whole drawing is shifted by one pixel inside save/restore.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = mBadgeBitmap;
        if (b == null) {
            return;
        }

        if (getWidth() != mViewWidth) {
            calculateDimensions();
        }

        canvas.save();
        canvas.translate(1, 1);

        canvas.drawRect(0, 0, mBadgeWidth, mBadgeHeight, mBackgroundPaint);
        mBitmapSrcRect.set(0, 0, b.getWidth(), b.getHeight());
        mBitmapDstRect.set(0, 0, mBadgeWidth, mBadgeHeight);
        mBadgeBitmapDrawMatrix.setRectToRect(mBitmapSrcRect, mBitmapDstRect,
                Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(b, mBadgeBitmapDrawMatrix, mBitmapPaint);
        mFrame.draw(canvas);

        // Draw the reflection.
        // Need to keep the matrix synchronized.
        mReflectionBitmapShader.setLocalMatrix(mBadgeBitmapDrawMatrix);
        // The bitmap shader has just taken the badge's draw matrix, so reflected pixels line up
        // with the drawn badge. This matrix stretches the unit gradient to mReflectionHeight and
        // moves it to mReflectionYTop, so it covers exactly the mirrored strip.
        mReflectionMatrix.setScale(1.0f, mReflectionHeight);
        mReflectionMatrix.postTranslate(0, mReflectionYTop);
        mReflectionShader.setLocalMatrix(mReflectionMatrix);
        mReflectionPaint.setShader(mReflectionComposedShader);
        // Worked example at density 2 with a 300x200 badge: the offset is 404 and the top is 176.
        // Row 200 maps to 204 and row 176 maps to 228, so the strip sits 4 px below the badge,
        // most visible next to it and fading out by 228.
        canvas.translate(0, mReflectionYOffset);
        canvas.scale(1, -1);
        canvas.drawRect(0, mReflectionYTop, mBadgeWidth, mBadgeHeight,
                mReflectionPaint);
        canvas.restore();
    }

    /**
     * Calculate various things we'll need for drawing. Using these - most
     * importantly - prevents having to instantiate a new object or calculate
     * something in onDraw().
     */
    private void calculateDimensions() {
        // For a 304 px view at density 2, the badge is 300 px wide and 200 px high.
        mViewWidth = getWidth();
        mBadgeWidth = mViewWidth - mFrameOffset;
        mBadgeHeight = (int) (mBadgeWidth * (2.0f / 3.0f));
        // The frame extends mFrameBlackOffset past the badge on every side; at density 2 that
        // gives (-12,-12)-(312,212).
        mFrame.setBounds(-mFrameBlackOffset, -mFrameBlackOffset,
                mBadgeWidth + mFrameBlackOffset,
                mBadgeHeight + mFrameBlackOffset);
        mReflectionYOffset = (mBadgeHeight * 2) + mFrameOffset;
        mReflectionYTop = mBadgeHeight - mReflectionHeight;
    }

    /**
     * Returns a new Rect in parent coordinates, sized as the badge plus mFrameOffset. The size
     * stays zero until a draw has run calculateDimensions.
     */
    public Rect getFrameLocation() {
        Rect fl = new Rect();
        fl.left = getLeft();
        fl.top = getTop();
        fl.right = fl.left + mBadgeWidth + mFrameOffset;
        fl.bottom = fl.top + mBadgeHeight + mFrameOffset;
        return fl;
    }
}
