/*
 * Shows the comments for one asset, named by the "assetid" intent extra, one page at a time, and
 * lets the user rate each comment as helpful, not helpful or inappropriate. CommentsAction queues
 * a snippet request for the asset (until the asset is known) together with a request for page
 * mPageNum. displayResults then appends that page to CommentsAdapter and advances the page
 * counter. onScroll starts the action again near the end of the list until the server's total is
 * passed. Ratings come from a context menu or from a dialog opened by a row's icon, and both read
 * the creator id stored as the row's tag.
 */
package com.market.market11;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.market.market11.api.AssetService;
import com.market.market11.api.CommentsService;
import com.market.market11.model.Asset;
import com.market.market11.model.CommentsRequest;
import com.market.market11.model.CommentsResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.RateCommentRequest;
import com.market.market11.util.CommentUtil;
import com.market.market11.util.Util;

public class CommentsActivity extends BaseActivity implements View.OnCreateContextMenuListener,
        AbsListView.OnScrollListener {

    /**
     * Extra key under which each context menu item carries the creator id of the comment it
     * targets, read back in onContextItemSelected.
     */
    private static final String CREATOR_ID = "creator_id";

    private View mContentView;
    private View mFullscreenIndicator;
    private SnippetInitializer mSnippetInit;
    private AssetItemAdapter mAssetItemAdapter;
    private CommentsAdapter mCommentsAdapter;
    private String mAssetId;
    private Asset mAsset ;
    private CommentsService mCommentsService;
    private CommentsAction mCommentsAction;
    /**
     * Index of the next page to request; prepare sends it and displayResults increments it after
     * each page is shown.
     */
    private int mPageNum = 0;
    private String mReferrerUri;
    private ListView mListView;
    private View mFooterView;
    private boolean mDisplayingFooterView;
    private TextView mNoComments;
    /**
     * Set once the next page's start index passes the server's total count; after that
     * needLoadMore always returns false, so scrolling requests nothing more.
     */
    private boolean mNoMoreComments;
    protected View mLoadingFooter;
    protected View mErrorFooter;

    /**
     * Choice made in the rating dialog, or -1 when nothing is chosen; it is saved and restored so
     * a recreated dialog shows the same choice.
     */
    private int mRatingSelectedPosition = -1;

    private boolean mRatingDialogShowing = false;

    private String mRatingCreatorId;

    private CommentUtil.CommentRatingDialogAccessor mCommentRatingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mAssetId = intent.getStringExtra("assetid");
        // Without an asset id there is nothing to load, so the activity closes before any view or
        // service is built.
        if (null == mAssetId) {
            finish();
        } else {
            mReferrerUri = getIntent().getStringExtra("referrer");

            setContentView(R.layout.comments);

            mContentView = findViewById(R.id.content);
            mFullscreenIndicator = findViewById(R.id.fullscreen_indicator);

            mAssetItemAdapter = new AssetItemAdapter(this, new Handler());
            mSnippetInit = new SnippetInitializer(mAssetItemAdapter,
                    new AssetService(mRequestManager, ServiceLocator.getCacheManager()));
            mCommentsService = new CommentsService(mRequestManager);

            // CommentsAdapter tags each row's rating icon with the comment's creator id, which the
            // dialog needs to address the rating.
            mCommentsAdapter = new CommentsAdapter(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String creatorId = (String) v.getTag();
                    displayMarkCommentDialog(creatorId);
                }
            });

            mListView = (ListView) findViewById(R.id.list);
            mFooterView = Util.inflateView(R.layout.footer, this, null);
            // The footer is attached before setAdapter and removed again below, so the list starts
            // without it while mDisplayingFooterView starts false to match; the footer methods add
            // it back on demand.
            mListView.addFooterView(mFooterView, null, false);
            mLoadingFooter = mFooterView.findViewById(R.id.activityindicator_footer);
            mErrorFooter = mFooterView.findViewById(R.id.error_footer);
            Button retryButton = (Button) mErrorFooter.findViewById(R.id.retry_btn);
            retryButton.setOnClickListener(mErrorFooterClickListener);

            mNoComments = (TextView) View.inflate(this, R.layout.no_comments_header, null);
            // The header is attached hidden; showNoCommentsHeader makes it visible only when no
            // comments came back.
            mListView.addHeaderView(mNoComments, null, false);
            mNoComments.setVisibility(View.GONE);
            mListView.setAdapter(mCommentsAdapter);
            mListView.setOnScrollListener(this);
            mListView.removeFooterView(mFooterView);
            registerForContextMenu(mListView);

            mCommentsAction = new CommentsAction();

            registerCommentRatingDialog();

            setAutoStartAction(mCommentsAction);

            startSetupActionChain(savedInstanceState == null);
        }
    }

    /**
     * The lifecycle handler mirrors the dialog's selection and dismissal into the fields that
     * onSaveInstanceState writes, and dismissal resets all three fields.
     */
    private void registerCommentRatingDialog() {
        mCommentRatingDialog = new CommentUtil.CommentRatingDialogAccessor(this,
                new CommentUtil.OnMarkedAsSpamHandler() {
                    @Override
                    public void handleMarkedAsSpam(String assetId, String creatorId) {
                        doHandleMarkedAsSpam(creatorId);
                    }
                }, new CommentUtil.LifecycleHandler() {
                    @Override
                    public void onItemSelected(int itemPosition) {
                        mRatingSelectedPosition = itemPosition;
                    }

                    @Override
                    public void onDialogDismissed() {
                        mRatingDialogShowing = false;
                        mRatingSelectedPosition = -1;
                        mRatingCreatorId = null;
                    }

                    @Override
                    public int getDefaultSelectedPosition() {
                        return mRatingSelectedPosition;
                    }
                });
        registerDialog(mCommentRatingDialog);
    }

    /**
     * Used by both the dialog's spam handler and the context menu: the comment leaves the list at
     * once, and result code 10 is set for the caller.
     */
    private void doHandleMarkedAsSpam(String creatorId) {
        mCommentsAdapter.removeComment(creatorId);
        setResult(10);
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState assetState) {
        // Only state changes for this activity's asset reload the snippet row; changes for other
        // assets are ignored.
        if (mAssetId != null && mAssetId.equals(assetId)) {
            mAssetItemAdapter.reloadLocalAssetInfo(assetId);
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // For example, with 20 rows in the list (header and footer included), first visible row 15
        // and 3 visible rows, the position is 18, and 18 + 3 >= 20 triggers the next page.
        if (needLoadMore(firstVisibleItem + visibleItemCount, totalItemCount)) {
            mCommentsAction.loadMore();
        }
    }

    /**
     * Required by OnScrollListener; paging is driven from onScroll alone.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RateCommentRequest.CommentRating rating = null;
        // Menu item ids are the string resource ids used to build the menu in onCreateContextMenu;
        // any other id leaves rating null and returns false, so default handling continues.
        switch (item.getItemId()) {
            case R.string.mark_as_inappropriate:
                rating = RateCommentRequest.CommentRating.SPAM;
                break;
            case R.string.comment_is_helpful:
                rating = RateCommentRequest.CommentRating.HELPFUL;
                break;
            case R.string.comment_is_not_helpful:
                rating = RateCommentRequest.CommentRating.NOT_HELPFUL;
                break;
        }

        if (rating != null) {
            Intent info = item.getIntent();
            String creatorId = info.getStringExtra(CREATOR_ID);
            CommentUtil.sendCommentRating(mAssetId, creatorId, rating);
            // The rating is always sent, but only a spam rating also removes the comment locally.
            if (rating == RateCommentRequest.CommentRating.SPAM) {
                doHandleMarkedAsSpam(creatorId);
            }
            return true;
        }
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row's tag is the creator id set by CommentsAdapter, which is "UNKNOWN" when the
        // comment has none; each item gets its own intent carrying that id.
        String  creatorId = (String)  info.targetView.getTag();
     
        menu.setHeaderTitle(R.string.comment_get_options);

        MenuItem item ;

        item = menu.add(Menu.NONE, R.string.comment_is_helpful,
                Menu.NONE, R.string.comment_is_helpful);
        item.setIntent(new Intent().putExtra(CREATOR_ID, creatorId));

        item = menu.add(Menu.NONE, R.string.comment_is_not_helpful,
                Menu.NONE, R.string.comment_is_not_helpful);
        item.setIntent(new Intent().putExtra(CREATOR_ID, creatorId));

        item = menu.add(Menu.NONE, R.string.mark_as_inappropriate,
                Menu.NONE, R.string.mark_as_inappropriate);
        item.setIntent(new Intent().putExtra(CREATOR_ID, creatorId));
        
    }

    protected void showNoCommentsHeader() {
        // The header is only made visible here and is never added back to the list.
        if (mCommentsAdapter.getCount() <= 0) {
            mNoComments.setVisibility(View.VISIBLE);
            mNoComments.setText(R.string.no_comments);
            mNoComments.setEnabled(false);
        }
    }

    protected void hideNoCommentsHeader() {
        // Once comments exist, the header is taken out of the list, not just hidden.
        if (mCommentsAdapter.getCount() != 0) {
            mListView.removeHeaderView(mNoComments);
        }
    }

    protected void showLoadingFooter() {
        // The footer spinner is only for later pages; while the list is empty, displayWaitingUi
        // uses the fullscreen indicator instead.
        if (mCommentsAdapter.getCount() != 0) {
            mLoadingFooter.setVisibility(View.VISIBLE);
            mErrorFooter.setVisibility(View.GONE);
            if (!mDisplayingFooterView) {
                mListView.addFooterView(mFooterView, null, false);
                mDisplayingFooterView = true;
            }
        }
    }

    protected void showErrorFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.VISIBLE);
        // The flag keeps the footer from being added twice when loading and error states
        // alternate.
        if (!mDisplayingFooterView) {
            mListView.addFooterView(mFooterView, null, false);
            mDisplayingFooterView = true;
        }
    }

    protected void hideFooter() {
        mLoadingFooter.setVisibility(View.GONE);
        mErrorFooter.setVisibility(View.GONE);
        // The footer is removed only if it is attached, and the flag is cleared so the next show
        // adds it again.
        if (mDisplayingFooterView) {
            mListView.removeFooterView(mFooterView);
            mDisplayingFooterView = false;

        }
    }

    private View.OnClickListener mErrorFooterClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Retrying reruns the failed action, which requests the same page because mPageNum
            // only advances on success.
            retryExecutingAction();
        }
    };

    private void displayMarkCommentDialog(String creatorId) {
        mRatingDialogShowing = true;
        mRatingCreatorId = creatorId;
        mCommentRatingDialog.setCommentInfo(mAssetId, creatorId);
        displayDialog(mCommentRatingDialog);
    }

    /**
     * scrollPosition is the index just past the last visible row and loadedCount is the list's row
     * count; a zero position means nothing is visible yet, and the margin of 3 starts loading
     * shortly before the end is reached.
     */
    private boolean needLoadMore(long scrollPosition, long loadedCount) {
        return !mNoMoreComments && scrollPosition > 0 && scrollPosition + 3 >= loadedCount;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("dialogShowing", mRatingDialogShowing);
        // The position is saved only when a choice was made, so a restore without that key keeps
        // the default of -1.
        if (mRatingDialogShowing) {
            if (mRatingSelectedPosition >= 0) {
                outState.putInt("selectedRatingPosition", mRatingSelectedPosition);
            }
            outState.putString("creatorId", mRatingCreatorId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("dialogShowing")) {
            mRatingDialogShowing = savedInstanceState.getBoolean("dialogShowing");
        }
        // A dialog that was open before recreation is shown again for the same creator id.
        if (mRatingDialogShowing) {
            if (savedInstanceState.containsKey("selectedRatingPosition")) {
                mRatingSelectedPosition = savedInstanceState.getInt("selectedRatingPosition");
            }
            mRatingCreatorId = savedInstanceState.getString("creatorId");
            displayMarkCommentDialog(mRatingCreatorId);
        }
    }

    private class CommentsAction extends BaseAction {
        public CommentsAction() {
            super(CommentsActivity.this);
        }

        @Override
        public void prepare() {
            // The snippet is requested only until mAsset is set, so later pages fetch comments
            // alone.
            if (mAsset == null) {
                mSnippetInit.sendRequest(mAssetId);
            }
            CommentsRequest commentReq = CommentUtil.createCommentsRequest(
                    mAssetId, mPageNum, mReferrerUri);
            mCommentsService.queueCommentsRequest(commentReq);
        }

        @Override
        protected void displayResults() {
            CommentsResponse commentResponse = mCommentsService.getCommentResponse();
            final int numCommentsReturned = commentResponse.getNumComments();
            for (int i = 0; i < numCommentsReturned; ++i) {
                mCommentsAdapter.addComment(commentResponse.getComment(i));
            }
            // The asset comes from the snippet adapter once it has loaded; from then on, waiting
            // and error states use the footer instead of the full screen.
            if (mAsset == null && mAssetItemAdapter.getCount() >= 1) {
                mAsset = mAssetItemAdapter.getAsset(0);
            }
            ++mPageNum;
            // If the next page would start past the server's total, paging stops; if this page
            // returned nothing but more remain, the next page is requested at once.
            int startIndex = CommentUtil.getStartIndexForPage(mPageNum);
            if (startIndex > commentResponse.getNumTotalComments()) {
                mNoMoreComments = true;
            } else if (numCommentsReturned == 0) {
                // We haven't returned any comments, so load more.
                loadMore();
            }
            if (mCommentsAdapter.getCount() == 0) {
                showNoCommentsHeader();
            } else {
                hideNoCommentsHeader();
            }
        }

        @Override
        protected void displayErrorUi(Throwable e) {
            // This should only happen if we fail display the asset list properly.
            // Load more error should just show footer.
            if (mAsset == null) {
                // A failure with no asset means the first load failed, so the content is hidden
                // and the base class shows its full error screen.
                mContentView.setVisibility(View.GONE);
                super.displayErrorUi(e);
            } else {
                showErrorFooter();
            }
        }

        @Override
        protected void displayWaitingUi() {
            // The first load covers the whole content with the indicator, while later pages only
            // show the footer spinner.
            if (mAsset == null) {
                mFullscreenIndicator.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            } else {
                showLoadingFooter();
            }
        }

        @Override
        protected void hideErrorUi() {
            // The footer is also hidden, since an error from a later page is shown there.
            super.hideErrorUi();
            hideFooter();
        }

        @Override
        protected void hideWaitingUi() {
            mFullscreenIndicator.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            // Content is made visible and focused after any load, and the footer is cleared,
            // because the same method ends first and later loads.
            mContentView.requestFocus();
            hideFooter();
        }

        protected void loadMore() {
            // onScroll fires many times near the end of the list, so a request already running is
            // not started again.
            if (!isActive()) {
                start();
            }
        }
    }
}
