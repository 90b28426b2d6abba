/*
 * Holds the loaded comments in arrival order and binds each one to a comments_row view for the
 * list. Each row and its rating icon are tagged with the comment's creator id, which the activity
 * reads for its context menu and rating dialog. removeComment drops a comment by that same id
 * after it is marked as spam.
 */
package com.market.market11;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.market.market11.model.Comment;
import com.market.market11.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class CommentsAdapter extends BaseAdapter {

    /**
     * The display order is the order of addComment calls; entries are removed only through
     * removeComment.
     */
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private Context mContext;
    protected View.OnClickListener mCommentRatingClickListener;

    public CommentsAdapter(Context context, View.OnClickListener commentRatingClickListener) {
        mContext = context;
        mCommentRatingClickListener = commentRatingClickListener;
    }

    public int getCount() {
        return mComments.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View commentsView;
        // A recycled view is reused only if it is a comments row; anything else gets a freshly
        // inflated row.
        if (null != convertView && convertView.getId() == R.id.row) {
            commentsView = convertView;
        } else {
            commentsView = Util.inflateView(R.layout.comments_row, mContext, null);
        }

        Comment comment = mComments.get(position);
        TextView author=(TextView)commentsView.findViewById(R.id.author);
        // Each field is set or cleared explicitly, because a recycled row still shows the previous
        // comment's values.
        if (comment.hasCreatorName()) {
            author.setText(comment.getCreatorName());
        }
        else {
            author.setText("");
        }

        TextView time=(TextView)commentsView.findViewById(R.id.authorDate);
        if (comment.hasCreationTime()) {
            // The creation time is read as milliseconds for Date and formatted with the device's
            // date format.
            Date date=new Date(comment.getCreationTime());
            time.setText(DateFormat.getDateFormat(mContext).format(date));
        }
        else {
            time.setText("");
        }

        TextView commentBody=(TextView)commentsView.findViewById(R.id.commentBody);
        if (comment.hasBody()) {
            commentBody.setText(comment.getBody());
        }
        else {
            commentBody.setText("");
        }

        RatingBar ratingBar = (RatingBar) commentsView.findViewById(R.id.user_rating);
        if (comment.hasRating()) {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setRating(comment.getRating());
        } else {
            ratingBar.setVisibility(View.GONE);
        }
        
        String creatorId;
        if (comment.hasCreatorId()) {
        	creatorId = comment.getCreatorId();
        } else {
        	// The fallback keeps the tag non-null, so the context menu and dialog receive
        	// "UNKNOWN" for comments without a creator id.
        	creatorId = "UNKNOWN";
        }

        commentsView.setTag(creatorId);

        final ImageView commentRatingIcon = (ImageView) commentsView.findViewById(R.id.comment_rating_icon);
        commentRatingIcon.setTag(creatorId);
        commentRatingIcon.setOnClickListener(mCommentRatingClickListener);

        final View finalCommentsView = commentsView;
        // Set the comment rating icon touch target bounds so they click on the rating box
        commentsView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                BaseActivity.addTouchDelegate(commentRatingIcon,
                        R.dimen.comment_rating_hit_target_padding);
                finalCommentsView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        return commentsView;
    }

    public void addComment(Comment comment) {
        mComments.add(comment);
        notifyDataSetChanged();
    }

	public void removeComment(String creatorId) {
		int indexToRemove = -1;
		for (int i = 0; i < mComments.size(); i++) {
			// TextUtils.equals also matches null ids; only the first matching comment is removed,
			// and nothing is redrawn when no comment matches.
			if (TextUtils.equals(mComments.get(i).getCreatorId(), creatorId)) {
				indexToRemove = i;
				break;
			}
		}
		if (indexToRemove >= 0) {
			mComments.remove(indexToRemove);
			notifyDataSetChanged();
		}
	}
}
