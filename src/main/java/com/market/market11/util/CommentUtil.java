package com.market.market11.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.market.market11.AsynchRateCommentRequest;
import com.market.market11.AsynchRequestRunner;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.ServiceLocator;
import com.market.market11.cache.CacheManager;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.model.CommentsRequest;
import com.market.market11.model.RateCommentRequest;

/**
 * Utility methods for interacting with comments and comment-related objects.
 *
 */
public class CommentUtil {
    /**
     * Holds static helpers only; not meant to be instantiated.
     */
    private CommentUtil() {
    }

    /**
     * Sends a rating for a comment to the server
     * @param creatorId the comment's creator
     */
    public static void sendCommentRating(String assetId, String creatorId,
            RateCommentRequest.CommentRating commentRating) {
        AsynchRequestRunner requestRunner = ServiceLocator.getAsynchRequestRunner();
        requestRunner.runRequest(new AsynchRateCommentRequest(
                assetId, creatorId, commentRating));
    }

    /**
     * Interface for handling post comment rating SPAM results.
     */
    public interface OnMarkedAsSpamHandler {
        /**
         * Callback for handling a SPAM rating.
         */
        void handleMarkedAsSpam(String assetId, String creatorId);
    }

    /**
     * Manages dialog lifecycle events for radio button dialogs for comment rating.
     */
    public interface LifecycleHandler {

        /**
         * Provides the default position of the dialog to be selected.
         */
        int getDefaultSelectedPosition();

        /**
         * Callback for when the dialog is dismissed.
         */
        void onDialogDismissed();

        /**
         * Callback when an item is selected.
         */
        void onItemSelected(final int position);
    }

    /**
     * Dialogue interface for handling comment rating.
     */
    public static final class CommentRatingDialogAccessor implements DialogAccessor {
        private String mAssetId;
        private String mCreatorId;
        private RateCommentRequest.CommentRating mCommentRating;
        private final OnMarkedAsSpamHandler mMarkedAsSpamHandler;
        private final LifecycleHandler mLifecycleHandler;
        private AlertDialog mAlertDialog;
        private final BaseActivity mActivity;

        /**
         * 3 options for dialogue box
         */
        private final Integer[] mResourceIdChoices = new Integer[] {
                R.string.post_comment_rating_helpful,
                R.string.post_comment_rating_not_helpful,
                R.string.post_comment_rating_spam };
        /**
         * the corresponding post comment ratings for the string resource ids.
         */
        private final RateCommentRequest.CommentRating[] mCommentRatingChoices =
                new RateCommentRequest.CommentRating[] {
                RateCommentRequest.CommentRating.HELPFUL,
                RateCommentRequest.CommentRating.NOT_HELPFUL,
                RateCommentRequest.CommentRating.SPAM };

        /**
         * Constructor.
         * @param activity the activity that shows the dialog
         */
        public CommentRatingDialogAccessor(BaseActivity activity,
                OnMarkedAsSpamHandler markedAsSpamHandler, LifecycleHandler lifecycleHandler) {
            mActivity = activity;
            mMarkedAsSpamHandler = markedAsSpamHandler;
            mLifecycleHandler = lifecycleHandler;
        }

        @Override
        public Dialog create() {
            // The list of choices
            String[] choices = new String[mResourceIdChoices.length];
            for (int i = 0; i < choices.length; ++i) {
                choices[i] = mActivity.getString(mResourceIdChoices[i]);
            }
            // Show simple alert dialog
            DialogInterface.OnClickListener listItemClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // The dialog position indexes both arrays, so their order must stay in
                        // step.
                        mCommentRating = mCommentRatingChoices[position];
                        mLifecycleHandler.onItemSelected(position);
                        // Enable OK when an item is selected.
                        mAlertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                };
            DialogInterface.OnClickListener okButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // Sends whatever rating is current; OK stays disabled until one is chosen
                        // unless a default position was given.
                        sendCommentRating(mAssetId, mCreatorId, mCommentRating);
                        // Spam ratings are also reported to the handler so the caller can react,
                        // after the rating is sent.
                        if (mCommentRating == RateCommentRequest.CommentRating.SPAM) {
                            // Signals to mark as Spam
                            mMarkedAsSpamHandler.handleMarkedAsSpam(mAssetId, mCreatorId);
                        }
                    }
                };
            int defaultSelectedPosition = mLifecycleHandler.getDefaultSelectedPosition();
            // The icon is a raw resource ID, not an R constant.
            mAlertDialog = new AlertDialog.Builder(mActivity)
                .setIcon(2130837555)
                .setTitle(R.string.mark_as_spam_dialogue_title)
                .setSingleChoiceItems(choices, defaultSelectedPosition, listItemClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, okButtonClickListener)
                .show();

            // By default, we disable the OK button (enabled when an item is clicked.)
            mAlertDialog.hide();
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLifecycleHandler.onDialogDismissed();
                }
            });
            // A negative default means no preselected item, so OK starts disabled until the user
            // picks one.
            if (defaultSelectedPosition < 0) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

            return mAlertDialog;
        }

        @Override
        public void restoreState(Bundle icicle, int dialogId) {
            // Restores the asset, creator and any chosen rating saved by saveState, so the dialog
            // survives recreation.
            mAssetId = icicle.getString("spam_dlg_asset_id");
            mCreatorId = icicle.getString("spam_dlg_creator_id");
            String strRatingLevel = icicle.getString("spam_dlg_comment_rating");
            if (strRatingLevel != null) {
                // valueOf throws if the saved name no longer matches a rating.
                mCommentRating = RateCommentRequest.CommentRating.valueOf(strRatingLevel);
            }
        }

        @Override
        public void saveState(Bundle icicle, int dialogId) {
            icicle.putString("spam_dlg_asset_id", mAssetId);
            icicle.putString("spam_dlg_creator_id", mCreatorId);
            // A null rating is simply not stored, and restoreState then leaves the field unset.
            if (mCommentRating != null) {
                String strRatingLevel = mCommentRating.name();
                icicle.putString("spam_dlg_comment_rating", strRatingLevel);
            }
        }

        @Override
        public void prepare(Dialog dlg) {
        }

        public void setCommentInfo(String assetId, String creatorId) {
            mAssetId = assetId;
            mCreatorId = creatorId;
        }
    }
    /**
     * Creates a CommentsRequest for a new page of comments.
     * @param assetId the comment asset id
     * @param pageNum the current page number (0 is the first page)
     * @param assetReferrer the asset referrer (optional)
     * @return the created CommentsRequest
     */
    public static CommentsRequest createCommentsRequest(String assetId, int pageNum,
            String assetReferrer) {
        int startIndex = getStartIndexForPage(pageNum);
        // Page size 10 must match getStartIndexForPage, or pages overlap or skip comments.
        int numComments = 10;

        CommentsRequest commentsRequest = new CommentsRequest();
        commentsRequest.setAssetId(assetId);
        commentsRequest.setStartIndex(startIndex);
        commentsRequest.setNumEntries(numComments);
        commentsRequest.setAssetReferrer(assetReferrer);
        // Only page 0 asks for the user's own comment, so only its cache entry holds it.
        commentsRequest.setShouldReturnSelfComment(/* The first request contains self comment */
                (pageNum == 0));
        return commentsRequest;
    }

    /**
     * Gets the comment start index for a page number.
     * @param pageNum the page number
     * @return the start index for the page number
     */
    public static int getStartIndexForPage(int pageNum) {
        // Example: page 2 starts at comment index 20.
        return pageNum * 10;
    }

    /**
     * Invalidate the cached responses for the comments for an asset.
     * @param assetId the asset id
     * @param invalidateSelfCommentOnly if true, only the self comment cached response is invalidated
     */
    public static void invalidateCachedCommentsResponses(String assetId,
            boolean invalidateSelfCommentOnly) {
        CacheManager cacheManager = ServiceLocator.getCacheManager();

        // The first and only the first page comment response always contains the self comment
        // If the user has written a self comment, we need to invalidate the cached response
        // (because it now has an extra comment).
        boolean cacheInvalidated = true;
        // Invalidates page after page until one was not cached, assuming cached pages are
        // contiguous from page 0.
        for (int pageNum = 0; cacheInvalidated; ++pageNum) {
            CommentsRequest commentsRequest = createCommentsRequest(assetId, pageNum,
                    null /* assetReferrer */);
            // The request is built with a null referrer, so it must equal the cached key for
            // invalidation to match.
            cacheInvalidated = cacheManager.invalidate(commentsRequest);
            if (invalidateSelfCommentOnly) {
                // Need to break after the first interation
                cacheInvalidated = false;
            }
        }
    }

}
