package com.market.market11.velvet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.market.market11.R;

/**
 * Base view group for views that draw arcs, with an optional title area and
 * footer area.
 */
public abstract class ArcView extends ViewGroup {

  protected ViewGroup mTitleArea;
  protected ViewGroup mFooterArea;
  /**
   * Pixels per dp, for example 2.0 on a 320 dpi screen.
   */
  protected final float mScreenScaleFactor;

  public ArcView(Context context, AttributeSet attrs) {
      super(context, attrs);
    mScreenScaleFactor = context.getResources().getDisplayMetrics().density;

    setWillNotDraw(false);
  }

  @Override
  protected void onFinishInflate() {
    mTitleArea = (ViewGroup) findViewById(R.id.content_title);
    mFooterArea = (ViewGroup) findViewById(R.id.carouselcrop_footer_area);

    if (mTitleArea != null) {
      mTitleArea.setBackgroundResource(R.drawable.search_carousel_title_gradient);
    }

    if (mFooterArea != null) {
      mFooterArea.setBackgroundResource(R.drawable.search_carousel_title_gradient);
    }
  }


  @Override
  public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Child params are always ArcView.LayoutParams, so subclasses may cast them to read gravity.
    return new ArcView.LayoutParams(getContext(), attrs);
  }

  /**
   * Layout params for an ArcLayout.
   */
  public static class LayoutParams extends ViewGroup.LayoutParams {
    /**
     * -1 means no gravity attribute was set.
     */
    public int gravity = -1;

    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);

      TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ArcLayout_Layout);

      // Index 0 is the first attribute of the ArcLayout_Layout styleable.
      gravity = a.getInt(0, -1);
      a.recycle();
    }
  }

  /**
   * What extra reach do we need, on top of the card width.
   */
  public abstract int getLayoutOverlapInPixels();

  @Override
  public boolean isOpaque() {
    return false;
  }


  /**
   * Offset of about 2dp, in pixels, by which the arc drawable overlaps the
   * drop shadow.
   */
  int  getOffsetForDropShadowBlending() {
   // Adds 0.5 before truncating to round: at density 1.5 this gives (int) 3.5 = 3 pixels.
   return  (int) (2f * mScreenScaleFactor + 0.5f);
  }

}
