package com.market.market11.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * This view is used as the header of a comment ListView. It is a linear set of 3 elements: the
 * reviewer name, the comment date, and the star rating. It measures all 3 elements and
 * truncates the reviewer name if the combined width of the 3 elements is too wide.
 */
public class CommentListHeaderLayout extends ViewGroup {

    public CommentListHeaderLayout(Context context) {
        super(context);
    }

    /**
     * Constructor used by the inflater
     */
    public CommentListHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assumes exactly three children in the order name, date, rating bar; other children or
     * another order fail the casts.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First, measure the 3 child elements independently of the width
        int totalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int containerWidth = totalWidth - getPaddingLeft() - getPaddingRight();

        // First the reviewer name text view
        TextView reviewerNameText = (TextView) getChildAt(0);
        // The name is measured unconstrained first so its natural width is known before deciding
        // whether it must shrink.
        reviewerNameText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int reviewerNameWidth = reviewerNameText.getMeasuredWidth();

        // Then, the reviewer date text view
        TextView reviewerDateText = (TextView) getChildAt(1);
        reviewerDateText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int reviewerDateWidth = reviewerDateText.getMeasuredWidth();

        // And finally the ratingBar
        RatingBar ratingBar = (RatingBar) getChildAt(2);
        ratingBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int ratingBarWidth = ratingBar.getMeasuredWidth();

        // If the 3 children don't fit in the container width, truncate the reviewer name
        int combinedWidth = reviewerNameWidth + reviewerDateWidth + ratingBarWidth;
        // With an UNSPECIFIED width spec the size is meaningless, so truncation only happens when
        // the parent imposes a width.
        if (widthSpecMode != View.MeasureSpec.UNSPECIFIED && combinedWidth > containerWidth) {
            // Example: a 300px container, 80px date and 90px stars leave 130px for the name, even
            // if its natural width is 200px. If date and stars alone exceed the container this
            // goes negative.
            int maxReviewerNameWidth = containerWidth - reviewerDateWidth - ratingBarWidth;
            reviewerNameText.measure(View.MeasureSpec.makeMeasureSpec(maxReviewerNameWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        }

        // Width always takes the full spec size; height is the tallest child, with no vertical
        // padding added.
        setMeasuredDimension(totalWidth, Math.max(Math.max(reviewerNameText.getMeasuredHeight(),
                reviewerDateText.getMeasuredHeight()), ratingBar.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentTop = getPaddingTop();
        int currentLeft = getPaddingLeft();

        // The 3 child views : reviewer name, date, rating bar
        TextView reviewerNameText = (TextView) getChildAt(0);
        TextView reviewerDateText = (TextView) getChildAt(1);
        RatingBar ratingBar = (RatingBar) getChildAt(2);

        // Layout the reviewer name text view
        currentLeft += reviewerNameText.getMeasuredWidth();
        currentTop += reviewerNameText.getMeasuredHeight();
        // Name and date are placed left to right from the left padding, each top-aligned at the
        // top padding.
        reviewerNameText.layout(this.getPaddingLeft(),
                              this.getPaddingTop(),
                              currentLeft,
                              currentTop);

        // Layout the reviewer date text view
        reviewerDateText.layout(this.getPaddingLeft() + reviewerNameText.getMeasuredWidth(),
                              this.getPaddingTop(),
                              this.getPaddingLeft() + reviewerNameText.getMeasuredWidth() +
                              reviewerDateText.getMeasuredWidth(),
                              this.getPaddingTop() + reviewerDateText.getMeasuredHeight());

        // Layout the reviewer rating bar, right justified
        int formRight = r - l - getPaddingRight();
        // The rating bar is pinned to the right padding edge, independent of the name and date
        // widths, so any gap falls between date and stars.
        ratingBar.layout(formRight - ratingBar.getMeasuredWidth(),
                          this.getPaddingTop(),
                          formRight,
                          this.getPaddingTop() + ratingBar.getMeasuredHeight());
    }
}
