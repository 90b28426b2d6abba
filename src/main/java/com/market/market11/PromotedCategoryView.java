/*
 * Draws a horizontal row of bitmaps as framed badges, each with a mirrored, gradient-shaded
 * reflection below it. init builds paints, frame drawables and per-slot matrices and shaders in
 * arrays sized for five slots, and scales pixel offsets by display density. onDraw lays the badges
 * out left to right and calls calculateDimensions whenever the view width differs from the width
 * last used. Nothing is drawn while mNumBitmaps is zero.
 */
package com.market.market11;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

public class PromotedCategoryView extends View {
  private Paint mBackgroundPaint;
  private Paint mBitmapPaint;
  /**
   * Each slot has a gradient, a bitmap shader and a composed shader; onDraw sets local matrices on
   * the first two and installs the composed one on that slot's paint.
   */
  private Shader[] mReflectionShader;
  private Shader[] mReflectionBitmapShader;
  private Shader[] mReflectionComposedShader;
  private Paint[] mReflectionPaint;
  private Matrix[] mReflectionMatrix;
  private Matrix[] mBitmapDrawMatrix;
  private RectF mBitmapSrcRect;
  private RectF mBitmapDstRect;
  private Drawable mFrameLeft;
  private Drawable mFrameMiddle;
  private Drawable mFrameRight;

  /**
   * onDraw reads this many entries from mBitmaps and indexes the five-slot arrays with the same
   * counter.
   */
  private int mNumBitmaps;
  /**
   * Starts at 0, so the first draw with a non-zero width triggers calculateDimensions.
   */
  private int mViewWidth;
  private int mBadgeWidth;
  private int mBadgeHeight;
  private int mReflectionHeight;
  private int mReflectionYTop;
  private int mReflectionYOffset;
  private int mFrameSpacingOffset;
  private int mFrameBottomOffset;
  private int mFrameBlackYOffset;
  private int mFrameBlackLeftOffset;
  private int mFrameBlackMiddleOffset;
  private int mFrameBlackRightPreOffset;
  private int mFrameBlackRightPostOffset;

  private List<Bitmap> mBitmaps;

  public PromotedCategoryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public PromotedCategoryView(Context context) {
    super(context);
    init(context);
  }

  /**
   * Initializes the graphics for the view.
   */
  private void init(Context context) {
    // Both rects are reused on every draw when building each bitmap's scaling matrix.
    mBitmapSrcRect = new RectF(0, 0, 0, 0);
    mBitmapDstRect = new RectF(0, 0, 0, 0);
    Resources res = context.getResources();

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mBackgroundPaint.setColor(res.getColor(2131230728));

    // Max 5 icons
    mBitmapDrawMatrix = new Matrix[5];
    mReflectionPaint = new Paint[5];
    mReflectionMatrix = new Matrix[5];
    mReflectionBitmapShader = new Shader[5];
    mReflectionShader = new Shader[5];
    mReflectionComposedShader = new Shader[5];
    for (int i = 0; i < 5; i++) {
      mBitmapDrawMatrix[i] = new Matrix();
      // The gradient runs over a unit height; the local matrix set in onDraw stretches it to
      // mReflectionHeight and moves it to mReflectionYTop.
      mReflectionShader[i] = new LinearGradient(0.f, 0.f, 0.f, 1.f,
          0xFF000000, 0xa0000000, Shader.TileMode.CLAMP);
      mReflectionPaint[i] = new Paint();
      mReflectionMatrix[i] = new Matrix();
    }

    mBitmapPaint = new Paint();
    mBitmapPaint.setFilterBitmap(true);

    mFrameLeft = res.getDrawable(2130837603);
    mFrameMiddle = res.getDrawable(2130837604);
    mFrameRight = res.getDrawable(2130837607);

    DisplayMetrics metrics = res.getDisplayMetrics();
    // Offsets are scaled by density and truncated; at density 1.5 the reflection height of 30
    // becomes 45 and an offset of 1 stays 1.
    final float ratio = metrics.density;
    mReflectionHeight = (int) (30 * ratio);
    mFrameSpacingOffset = (int) (1 * ratio);
    mFrameBottomOffset = (int) (2 * ratio);
    mFrameBlackYOffset = (int) (6 * ratio);
    mFrameBlackLeftOffset = (int) (6 * ratio);
    mFrameBlackMiddleOffset = (int) (1 * ratio);
    mFrameBlackRightPreOffset = (int) (0 * ratio);
    mFrameBlackRightPostOffset = (int) (4 * ratio);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The spec sizes are taken whatever the measure mode.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mNumBitmaps > 0) {
      if (getWidth() != mViewWidth) {
        calculateDimensions();
      }

      // The first badge gets the left frame; with three bitmaps the second gets the middle frame
      // and the third the right frame, and with two the second gets the right frame.
      Drawable curFrame = mFrameLeft;
      float x = mFrameSpacingOffset;

      for (int i = 0; i < mNumBitmaps; i++) {
        canvas.save();
        canvas.translate(x, mFrameSpacingOffset);

        canvas.drawRect(0, 0, mBadgeWidth, mBadgeHeight, mBackgroundPaint);

        Bitmap bitmap = mBitmaps.get(i);
        mBitmapSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mBitmapDstRect.set(0, 0, mBadgeWidth, mBadgeHeight);
        // CENTER keeps the aspect ratio; a 100x100 bitmap in a 198x132 badge is drawn at 132x132,
        // shifted 33 pixels right.
        mBitmapDrawMatrix[i].setRectToRect(mBitmapSrcRect, mBitmapDstRect,
            Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(bitmap, mBitmapDrawMatrix[i], mBitmapPaint);

        curFrame.draw(canvas);
        mReflectionBitmapShader[i].setLocalMatrix(mBitmapDrawMatrix[i]);
        mReflectionMatrix[i].setScale(1, mReflectionHeight);
        mReflectionMatrix[i].postTranslate(x, mReflectionYTop);
        mReflectionShader[i].setLocalMatrix(mReflectionMatrix[i]);
        mReflectionPaint[i].setShader(mReflectionComposedShader[i]);
        // After translating by mReflectionYOffset and flipping, y maps to offset minus y; with
        // badge height 132 and offset 266, rows 102 to 132 land at 164 down to 134, mirroring the
        // badge's bottom 30 rows just below its frame.
        canvas.translate(0, mReflectionYOffset);
        canvas.scale(1, -1);
        canvas.drawRect(0, mReflectionYTop, mBadgeWidth, mBadgeHeight, mReflectionPaint[i]);
        canvas.restore();

        x += mBadgeWidth + mFrameSpacingOffset;
        if (i < mNumBitmaps - 2) {
          curFrame = mFrameMiddle;
        } else {
          curFrame = mFrameRight;
        }
      }
    }
  }

  /**
   * Computes badge, frame and reflection sizes from the current view width.
   */
  private void calculateDimensions() {
    if (mNumBitmaps > 0) {
      mViewWidth = getWidth();
      // Example at density 1 with width 600 and three bitmaps: width 200 minus 2 gives 198, height
      // 132.
      mBadgeWidth = (mViewWidth / mNumBitmaps) - (2 * mFrameSpacingOffset);
      mBadgeHeight = (int)(mBadgeWidth * (4.f / 6.f));

      int mFrameLeftMiddleRight = mBadgeWidth + mFrameSpacingOffset;
      int mFrameHeight = mBadgeHeight + mFrameBlackYOffset;

      mFrameLeft.setBounds(
          -mFrameBlackLeftOffset, -mFrameBlackYOffset,
          mFrameLeftMiddleRight, mFrameHeight);
      mFrameMiddle.setBounds(
          -mFrameBlackMiddleOffset, -mFrameBlackYOffset,
          mFrameLeftMiddleRight, mFrameHeight);
      mFrameRight.setBounds(
          -mFrameBlackRightPreOffset, -mFrameBlackYOffset,
          mFrameLeftMiddleRight + mFrameBlackRightPostOffset, mFrameHeight);

      // Multiply badge height so we get a straight reflection.
      // This assumes that flipping matrix is set to (1, -1).
      mReflectionYOffset = (2 * mBadgeHeight) + mFrameBottomOffset;
      mReflectionYTop = mBadgeHeight - mReflectionHeight;
    }
  }
}
