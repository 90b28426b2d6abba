package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.market.market11.R;

/**
 * This is a custom layout for BalancedCarousel. It allocates space in such a way
 * that the required space of the title, rating and price are to be respected and made full use of.
 */
public class BalancedCarouselSnippet extends LinearLayout {

  public BalancedCarouselSnippet(Context context) {
    super(context);
  }

  public BalancedCarouselSnippet(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * An EXACTLY spec on both axes forces the view to take exactly this size.
   */
  private static void measureExactly(View view, int width, int heigth) {
    view.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(heigth, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Runs the normal LinearLayout measure first, so the three children have the heights kept
    // below.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Find the child views.
    View title = findViewById(R.id.item_title);
    // All three ids must be present among the descendants, or the reads below throw
    // NullPointerException.
    View rating = findViewById(R.id.item_rating);
    View priceOrState = findViewById(R.id.item_price_or_state);

    // Note that we keep the measured height of the different views unchanged.
    int titleMeasuredHeight = title.getMeasuredHeight();
    int ratingMeasuredHeight = rating.getMeasuredHeight();
    int priceOrStateMeasuredHeight = priceOrState.getMeasuredHeight();

    // Now measure unconstraint to know the real width of the views.
    title.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    rating.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    priceOrState.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

    // Save the unconstraint measured width of each view.
    int titleMeasuredWidth = title.getMeasuredWidth();
    int ratingMeasuredWidth = rating.getMeasuredWidth();
    int priceOrStateMeasuredWidth = priceOrState.getMeasuredWidth();

    int childrenMeasuredWidth = titleMeasuredWidth
        + ratingMeasuredWidth + priceOrStateMeasuredWidth;

    // Time to re-layout...
    // First of all lets measure all relevant values.
    LayoutParams titleLayoutParams = (LayoutParams) title.getLayoutParams();
    LayoutParams ratingLayoutParams = (LayoutParams) rating.getLayoutParams();
    LayoutParams priceOrStateLayoutParams =
        (LayoutParams) priceOrState.getLayoutParams();

    // Width left for content once padding and all six child margins are taken off.
    int availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        - getPaddingLeft() - getPaddingRight()
        - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin 
        - ratingLayoutParams.leftMargin - ratingLayoutParams.rightMargin
        - priceOrStateLayoutParams.leftMargin - priceOrStateLayoutParams.rightMargin;

    // Are we able to layout all without cutting?
    if (childrenMeasuredWidth <= availableWidth) {
      // Yes, layout all!
      measureExactly(title, titleMeasuredWidth, titleMeasuredHeight);
      // Everything fits, so each child keeps its natural width and any leftover space is centered
      // in onLayout.
      measureExactly(rating, ratingMeasuredWidth, ratingMeasuredHeight);
      measureExactly(priceOrState, priceOrStateMeasuredWidth, priceOrStateMeasuredHeight);
    } else if (ratingMeasuredWidth + priceOrStateMeasuredWidth >= availableWidth) {
      // Rating keeps its width; title and priceOrState share the rest.

      // Layout rating at its expected place.
      measureExactly(rating, ratingMeasuredWidth, ratingMeasuredHeight);
      // Calculate the remaining space.
      int remainingHorizontalSpace = availableWidth - ratingMeasuredWidth;

      // Allocate the remaining space by what would have been needed.
      int adjustedLayoutTitleWidth = remainingHorizontalSpace
          * titleMeasuredWidth / (titleMeasuredWidth + priceOrStateMeasuredWidth);
      // Title and price split the space left after rating in proportion to their natural widths,
      // e.g. 100 left with title 150 and price 50 gives 75 and 25. The remainder goes to price, so
      // integer rounding loses nothing. remainingHorizontalSpace can be negative when rating alone
      // is wider than availableWidth.
      int adjustedLayoutPriceOrStateWidth = remainingHorizontalSpace
          - adjustedLayoutTitleWidth;
      // Now really layout and have them cut off.
      measureExactly(title, adjustedLayoutTitleWidth, titleMeasuredHeight);
      measureExactly(priceOrState, adjustedLayoutPriceOrStateWidth, priceOrStateMeasuredHeight);
    } else { // we can at least layout rating and priceOrState without cutting.
      // Layout rating and priceOrState.
      measureExactly(rating, ratingMeasuredWidth, ratingMeasuredHeight);
      measureExactly(priceOrState, priceOrStateMeasuredWidth, priceOrStateMeasuredHeight);
      // Layout title in the remaining gap.
      int remainingHorizontalSpace = availableWidth - ratingMeasuredWidth
          - priceOrStateMeasuredWidth;
      // Only the title is cut; rating and price keep their natural widths.
      measureExactly(title, remainingHorizontalSpace, titleMeasuredHeight);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Horizontal positions set by super are overwritten below; the vertical positions it set are
    // kept.
    super.onLayout(changed, l, t, r, b);

    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();

    View titleView = findViewById(R.id.item_title);
    View ratingView = findViewById(R.id.item_rating);
    View priceOrStateView = findViewById(R.id.item_price_or_state);

    int titleMeasuredWidth = titleView.getMeasuredWidth();
    int ratingMeasuredWidth = ratingView.getMeasuredWidth();
    int priceOrStateMeasuredWidth = priceOrStateView.getMeasuredWidth();

    LayoutParams titleLayoutParams = (LayoutParams) titleView.getLayoutParams();
    LayoutParams ratingLayoutParams = (LayoutParams) ratingView.getLayoutParams();
    LayoutParams priceOrStateLayoutParams = (LayoutParams)
        priceOrStateView.getLayoutParams();

    int childrenMeasuredWidth = titleMeasuredWidth
    + ratingMeasuredWidth + priceOrStateMeasuredWidth; 

    // Must equal availableWidth in onMeasure for the centering to match the widths chosen there.
    int availableWidth = r - l - paddingLeft - paddingRight
        - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin
        - ratingLayoutParams.leftMargin - ratingLayoutParams.rightMargin
        - priceOrStateLayoutParams.leftMargin - priceOrStateLayoutParams.rightMargin;

    // Half of the unused width goes on the left, so the row is centered; after cutting the slack
    // is about zero.
    int offsetLeft = (availableWidth - childrenMeasuredWidth) / 2
        + paddingLeft + titleLayoutParams.leftMargin;
    titleView.layout(offsetLeft, titleView.getTop(), offsetLeft + titleMeasuredWidth,
        titleView.getBottom());
    offsetLeft += titleMeasuredWidth + titleLayoutParams.rightMargin
        + ratingLayoutParams.leftMargin;
    ratingView.layout(offsetLeft, ratingView.getTop(), offsetLeft + ratingMeasuredWidth,
        ratingView.getBottom());
    offsetLeft += ratingMeasuredWidth + ratingLayoutParams.rightMargin
        + priceOrStateLayoutParams.leftMargin;
    priceOrStateView.layout(offsetLeft, priceOrStateView.getTop(),
        offsetLeft + priceOrStateMeasuredWidth, priceOrStateView.getBottom());

  }
}
