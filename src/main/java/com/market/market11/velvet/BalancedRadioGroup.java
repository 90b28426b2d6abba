package com.market.market11.velvet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * This is a custom balanced RadioGroup. Basically, it is a row of equally
 * spaced text views, each as large as possible without breaking height (2
 * lines) or width boundaries.
 * 
 * It is used instead of class RadioGroup, in order to get additional
 * advantages: - Computation of the proper text size - Prevention of stretching
 * of empty vertical spaces - Possibility to use padding attributes
 */
public class BalancedRadioGroup extends RadioGroup {

  public BalancedRadioGroup(Context context) {
    super(context);
  }

  public BalancedRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int numChildren = getChildCount();
    int origWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec) -
      getPaddingLeft() - getPaddingRight();
    int origHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec) -
      getPaddingTop() - getPaddingBottom();

    // Finds the biggest of the children's calculated width (without margin).
    int maxChildWidth = 0;
    int maxChildMargins = 0;
    // Width of one equal share per child; 0 when there are no children, which also avoids dividing
    // by zero.
    int maxPossibleChildWidth = numChildren > 0 ? origWidthSpecSize / numChildren : 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // Measured with no constraint to find each child's natural single-line width.
      child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      int currWidthMeasue = child.getMeasuredWidth();

      maxChildWidth = Math.max(maxChildWidth, currWidthMeasue);

      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      // The largest margin pair is taken from the share so that every child fits with its margins.
      maxChildMargins = Math.max(maxChildMargins, lp.leftMargin + lp.rightMargin);
    }

    // The width of every child is set to be exactly the biggest computed
    // width so that the text size will be the same and equal to the
    // smaller computed text size.
    int finalChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
        Math.min(maxChildWidth, maxPossibleChildWidth - maxChildMargins),
        MeasureSpec.EXACTLY);
    // The height is set normally.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // The height is capped at the group's content height, using the height from the
      // unconstrained pass.
      child.measure(
          finalChildWidthMeasureSpec, MeasureSpec.makeMeasureSpec(
              Math.min(origHeightSpecSize, child.getMeasuredHeight()), MeasureSpec.EXACTLY));
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Calculate the needed padding and total needed spaces for views.
    int paddingLength = getPaddingLeft() + getPaddingRight();
    int totalNeededLength = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int currWidthMeasure = child.getMeasuredWidth();
      totalNeededLength += currWidthMeasure + lp.leftMargin + lp.rightMargin;
    }

    // This is the amount to add to all children.
    int horizontalMargin = (r - l - paddingLength - totalNeededLength) / 2;

    // Then start horizontal layout of all the children. But these children
    // must have at least 1 line of text, so set their maxLines to something > 1
    int currLeft = getPaddingLeft() + horizontalMargin;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int horizontalLeftMargin = lp.leftMargin;
      int horizontalRightMargin = lp.rightMargin;
      int measuredWidth = child.getMeasuredWidth();
      child.layout(
          currLeft + horizontalLeftMargin, getPaddingTop(),
          currLeft + measuredWidth + horizontalLeftMargin, b - t - getPaddingBottom());

      // Every child must be a TextView or this cast throws ClassCastException.
      TextView tvChild = (TextView) child;
      tvChild.setMaxLines(2);
      // Temporary wrap_content params so the two-line height is not limited by the old params; the
      // original lp is put back below.
      LayoutParams newLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      tvChild.setLayoutParams(newLayoutParams);
      // A height spec of 0 is UNSPECIFIED with size 0, so the text takes its natural height at the
      // fixed width.
      tvChild.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 0);
      int twoLineHeight = tvChild.getMeasuredHeight();
      // Raising maxLines before the shrink loop lets getLineCount show when the text would wrap
      // past two lines.
      tvChild.setMaxLines(10);

      // If 2 lines of text are still too much, reduce the text size until
      // the text fits in 2 lines and in the child's height.
      if (tvChild.getLineCount() > 2 || twoLineHeight > child.getHeight()) {
        int currLineNumber;
        float textSize = tvChild.getTextSize();
        // Shrinks by one pixel each pass until the text fits in two lines and the laid-out height;
        // the loop stops once the size reaches one pixel.
        do {
          textSize -= 1;
          tvChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
          tvChild.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 0);
          currLineNumber = tvChild.getLineCount();
        } while (textSize > 1
            && (currLineNumber > 2 || tvChild.getMeasuredHeight() > child.getHeight()));
      }

      // We may resize the child view to the real 2-line text height.
      tvChild.setMaxLines(2);
      tvChild.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 0);
      int reqHeight = tvChild.getMeasuredHeight();
      // The child is re-laid out bottom-aligned at its real two-line height, so no empty space
      // stretches above the text.
      child.layout(
          currLeft + horizontalLeftMargin, b - t - getPaddingBottom() - reqHeight,
          currLeft + measuredWidth + horizontalLeftMargin, b - t - getPaddingBottom());

      // Set back the original layoutParams, as we messed around with the
      // layout and the maxlines. 
      child.setLayoutParams(lp);
      currLeft += measuredWidth + horizontalLeftMargin + horizontalRightMargin;
    }
  }
}
