/*
 * Runs the uninstall screen for one asset: a loader fetches the asset's data into the adapter,
 * then setupView either requests a refund before uninstalling or uninstalls at once, and later
 * asks the user why the app was removed. Control moves from onCreate's auto-start loader to
 * setupView, which picks the progress or status layout from mUninstallState. The adapter's
 * data-set observer moves the screen to UNINSTALL_STATUS once the local asset reads as uninstalled
 * or failed. The phase and result flag survive recreation through the saved-instance bundle,
 * dialogs are registered as DialogAccessor objects, and reason and abuse reports go through the
 * shared AsynchRequestRunner.
 */
package com.market.market11;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.ModifyCommentService;
import com.market.market11.api.RefundService;
import com.market.market11.api.RequestManager;
import com.market.market11.api.UninstallReasonService;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.model.Asset;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.ModifyCommentRequest;
import com.market.market11.model.RefundRequest;
import com.market.market11.model.RefundResponse;
import com.market.market11.model.UninstallReasonRequest;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.io.IOException;

/**
 * An activity that displays information about uninstalling an app.
 */
public class UninstallActivity extends BaseActivity
        implements AssetItemAdapter.OnImagesLoadedListener {

    /**
     * The two phases of the screen; setupView switches on this value, and its name() is saved
     * under "uninstall_state" and read back with valueOf, so the constant names are part of the
     * saved state.
     */
    enum UninstallState {
        UNINSTALL_PROGRESS,
        UNINSTALL_STATUS;
    }

    private UninstallState mUninstallState;
    /**
     * Meaningful only in UNINSTALL_STATUS: true when the local asset reached UNINSTALLED, false
     * when it reached UNINSTALL_FAILED.
     */
    private boolean mUninstallSucceeded;

    private View mButtons;
    private Button mLeftButton;

    private AssetItemAdapter mAssetAdapter;

    private View mSnippetView;
    private ImageView mThumbnailView;
    /**
     * Both accessors are registered once in onCreate and later shown through displayDialog.
     */
    private DialogAccessor mRefundFailedAccessor;
    private DialogAccessor mReportAppDialog;
    private FrameLayout mUninstallProgressLayout;
    private FrameLayout mUninstallStatusLayout;
    /**
     * Set from adapter position 0 in setupView; stays null until loading finishes, which keeps
     * updateLocalStateDependentUi inert before then.
     */
    private Asset mAsset;

    /**
     * The server id drives loading, the refund and cache invalidation, while mActualAssetId drives
     * the local uninstall, state matching and the reason and flag requests; both come from the
     * launching intent.
     */
    protected String mServerAssetId;
    protected String mActualAssetId;
    private AssetService mAssetService;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Used only to drop the cached server copy of the asset after a refund succeeds.
        mAssetService = new AssetService(mRequestManager, ServiceLocator.getCacheManager());
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
        // Every adapter data change re-checks the local install state; this is how the screen
        // notices that the uninstall has finished or failed.
        mAssetAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateLocalStateDependentUi();
            }});

        setContentView(R.layout.uninstall);
        // Default phase; replaced below only when a saved state holds one, so a fresh start always
        // begins with the refund or uninstall.
        mUninstallState = UninstallState.UNINSTALL_PROGRESS;
        mServerAssetId = getIntent().getStringExtra("assetidserver");
        mActualAssetId = getIntent().getStringExtra("assetid");

        if (icicle != null) {
            String stateStr = icicle.getString("uninstall_state");
            if (stateStr != null) {
                // valueOf throws IllegalArgumentException if the saved string does not match a
                // constant name exactly.
                mUninstallState = UninstallState.valueOf(stateStr);
            }
            mUninstallSucceeded = icicle.getBoolean("uninstall_result", false);
        }
        mUninstallProgressLayout = (FrameLayout) findViewById(R.id.uninstallProgressLayout);
        mUninstallStatusLayout = (FrameLayout) findViewById(R.id.uninstallStatusLayout);
        mLeftButton = (Button) findViewById(R.id.leftButton);
        mButtons = findViewById(R.id.buttons);

        mRefundFailedAccessor = new RefundFailedDialogAccessor();
        registerDialog(mRefundFailedAccessor);
        mReportAppDialog = new ReportAppDialogAccessor();
        registerDialog(mReportAppDialog);

        // The loader's displayResults calls setupView, so no UI beyond the layout is populated
        // until the asset has loaded; the chain is told whether this is a fresh creation (no saved
        // bundle).
        setAutoStartAction(new UninstallApplicationLoader(mServerAssetId, mAssetAdapter));
        startSetupActionChain(icicle == null);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Keys must match the ones read in onCreate, otherwise a recreated activity falls back to
        // the progress phase and would start the uninstall again.
        icicle.putString("uninstall_state", mUninstallState.name());
        icicle.putBoolean("uninstall_result", mUninstallSucceeded);
        super.onSaveInstanceState(icicle);
    }

    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int imageId) {
        // Only icon images reach the thumbnail; mThumbnailView is assigned in updateSnippet, so it
        // must have run before an icon arrives.
        if (imageUsage == Asset.AppImageUsage.ICON) {
            BitmapDrawable drawable = mAssetAdapter.getBitmapAt(position, imageUsage);
            mThumbnailView.setImageDrawable(drawable);
            mThumbnailView.invalidate();
        }
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        Asset asset = (Asset)getSharedParameters().get("asset");
        // Nothing happens until setupView has stored the asset under "asset", and only changes to
        // this activity's local id matter; the reload goes through the adapter, whose observer
        // re-evaluates the phase when the adapter reports a change.
        if (asset != null && mActualAssetId.equals(assetId)) {
            mAssetAdapter.reloadLocalAssetInfo(assetId);
        }
    }

    /**
     * A missing local asset counts as UNINSTALLED; for example, state UNINSTALL_FAILED sets the
     * phase to UNINSTALL_STATUS with mUninstallSucceeded false, and setupView then shows the
     * failure notice, while any other state only refreshes the snippet.
     */
    private void updateLocalStateDependentUi() {
        if (mAsset != null) {
            LocalAssetInfo.AssetState newState;
            LocalAsset localAsset = mAsset.findMatchingLocalAsset();
            if (localAsset == null) {
                newState = LocalAssetInfo.AssetState.UNINSTALLED;
            } else {
                newState = localAsset.getState();
            }
            if (newState == LocalAssetInfo.AssetState.UNINSTALLED ||
                newState == LocalAssetInfo.AssetState.UNINSTALL_FAILED) {
                mUninstallState = UninstallState.UNINSTALL_STATUS;
                mUninstallSucceeded = (newState == LocalAssetInfo.AssetState.UNINSTALLED);
                // Calling setupView here does not restart the refund or uninstall, because the
                // phase has just become UNINSTALL_STATUS.
                setupView();
            } else {
                updateSnippet();
            }
        }
    }

    /**
     * Sets up the UI elements to match the current value of mUninstallState.
     */
    private void setupView() {
        // The loader fills the adapter with this single asset at position 0; sharing it under
        // "asset" tells updateStateDependentUi that loading has finished.
        mAsset = mAssetAdapter.getAsset(0);
        getSharedParameters().put("asset", mAsset);

        // Update the snippet info.
        updateSnippet();
        // Reset the button and layout states. The state-specific setup makes the needed ones visible.
        mButtons.setVisibility(View.GONE);
        // Everything is hidden first so switching phases never leaves the other phase's layout or
        // buttons visible.
        mLeftButton.setVisibility(View.GONE);
        mUninstallProgressLayout.setVisibility(View.GONE);
        mUninstallStatusLayout.setVisibility(View.GONE);

        // Every enum value has a branch, so the default does nothing.
        switch (mUninstallState) {
            case UNINSTALL_PROGRESS:
                setupUninstallProgressView();
                break;
            case UNINSTALL_STATUS:
                setupUninstallStatusView();
                break;
            default:
                break;
        }
    }

    /**
     * Populates the various UI components for refund / uninstall progress.
     */
    private void setupUninstallProgressView() {
        ((ProgressBar) findViewById(R.id.uninstallProgress)).setIndeterminate(true);

        // Refundable assets are refunded first; the uninstall then follows from RefundAction on
        // success or from the refund-failed dialog's proceed button.
        if (mAsset.isRefundable()) {
            performRefund();
        } else {
            performUninstall();
        }
        // Shown after the work is started: performRefund only starts an action, and
        // performUninstall only triggers Asset.uninstallById.
        mUninstallProgressLayout.setVisibility(View.VISIBLE);
    }

    private void performRefund() {
        TextView statusTextView = (TextView) findViewById(R.id.uninstallProgressStatus);
        statusTextView.setText(R.string.requesting_refund);
        new RefundAction().start();
    }

    private void performUninstall() {
        TextView statusTextView = (TextView) findViewById(R.id.uninstallProgressStatus);
        // An updated system app gets the updates banner text instead of the plain uninstall
        // banner.
        if (mAsset.isUpdatedSystemApp(this)) {
            statusTextView.setText(R.string.uninstalling_updates_banner);
        } else {
            statusTextView.setText(R.string.uninstalling_banner);
        }
        // Starts removal by the local id; the outcome is not returned here but noticed later
        // through the adapter observer.
        Asset.uninstallById(mActualAssetId);
    }

    /**
     * Populates the various UI components for uninstall status.
     */
    private void setupUninstallStatusView() {
        View uninstallFailedView = findViewById(R.id.uninstallFailedLayout);
        // The failure notice appears only when the uninstall did not succeed; the reason prompt
        // and OK button appear in both cases.
        uninstallFailedView.setVisibility(mUninstallSucceeded ? View.GONE : View.VISIBLE);

        mLeftButton.setText(R.string.ok_label);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.deleteRadioGroup);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is enabled only once a radio button has been checked, so a selection
                // normally exists when this runs.
                UninstallReasonRequest.Reason reason =
                    UninstallReasonRequest.Reason.forRadioId(radioGroup.getCheckedRadioButtonId());
                AsynchRequestRunner asynchRequestRunner = ServiceLocator.getAsynchRequestRunner();
                // The reason is sent without waiting for a reply; a failure only reaches
                // AsynchUninstallReasonRequest.onException's debug log.
                asynchRequestRunner.runRequest(
                        new AsynchUninstallReasonRequest(mActualAssetId, reason));
                /*
                 * If the user selects malicious as the reason, bring up a dialog to flag the
                 * application.
                 */
                if (reason == UninstallReasonRequest.Reason.MALICIOUS) {
                    // The malicious reason keeps the activity open for the report dialog, which
                    // finishes it on submit; cancelling that dialog leaves the user on this
                    // screen.
                    displayDialog(mReportAppDialog);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
        // -1 is RadioGroup's no-selection id, so the button starts disabled; after a restore with
        // a checked button it is enabled immediately.
        mLeftButton.setEnabled(radioGroup.getCheckedRadioButtonId() != -1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Once enabled the button is never disabled again, even if the selection is later
                // cleared.
                if (!mLeftButton.isEnabled()) {
                    mLeftButton.setEnabled(true);
                }
            }
        });
        mLeftButton.setVisibility(View.VISIBLE);
        mButtons.setVisibility(View.VISIBLE);

        mUninstallStatusLayout.setVisibility(View.VISIBLE);
    }

    private void updateSnippet() {
        FrameLayout v = (FrameLayout)findViewById(R.id.appInfo);

        // The previous snippet view is passed back as the convertView so repeated refreshes rebind
        // it rather than inflate a new one; no parent is given.
        mSnippetView = mAssetAdapter.getView(0, mSnippetView, null);
        // Looked up again each time because getView may return a different view than the one
        // passed in.
        mThumbnailView = (ImageView) mSnippetView.findViewById(R.id.asset_thumbnail);

        // Removing first detaches a reused snippet that is already this frame's child; adding a
        // view that still has a parent throws IllegalStateException.
        v.removeAllViews();
        v.addView(mSnippetView);
    }

    private void displayRefundFailedDialog() {
        displayDialog(mRefundFailedAccessor);
    }

    /**
     * A {@link DialogAccessor} implementation for the refund failed dialog
     */
    private class RefundFailedDialogAccessor implements DialogAccessor {
        /**
         * The dialog holds no state of its own, so nothing is saved or restored.
         */
        public void saveState(Bundle bundle, int id) { }

        public void restoreState(Bundle bundle, int id) { }

        public Dialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(UninstallActivity.this);
            builder.setTitle(R.string.cannot_refund_title)
                    .setMessage(R.string.cannot_refund_msg)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK abandons the flow: the activity finishes with RESULT_CANCELED and
                            // nothing is uninstalled.
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.proceed_with_uninstall_label,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Proceeding uninstalls without the refund; the progress
                                    // layout is already showing from setupUninstallProgressView.
                                    performUninstall();
                                }
                            });
            return builder.create();
        }

        public void prepare(Dialog dialog) { }
    }

    /**
     * An asynchronous action that refunds the current {@link Asset}.
     */
    private class RefundAction extends BaseActivity.BaseAction {

        /**
         * Holds the queued refund request and later the response read in onRequestComplete.
         */
        RefundService mRefundService = new RefundService(UninstallActivity.this.mRequestManager);

        public RefundAction() {
            super(UninstallActivity.this);
        }

        @Override
        public void prepare() {
            RefundRequest refundRequest = new RefundRequest();
            refundRequest.setAssetId(mServerAssetId);
            mRefundService.queueRefund(refundRequest);
        }

        @Override
        public void onRequestComplete(boolean success) {
            final boolean refundSuccess;
            // Both the request's success and an OK result are needed; for example, a delivered
            // response whose result is not OK counts as a failed refund.
            if (success &&
                    mRefundService.getRefundResponse().getResult() == RefundResponse.Result.OK) {
                refundSuccess = true;
                // After a refund the in-memory asset drops its refund timeout, by package name
                // with a null value, and its purchase information.
                Asset.setRefundTimeoutByPackageName(mAsset.getApplicationPackageName(), null);
                mAsset.clearPurchaseInfo();
            } else {
                refundSuccess = false;
            }

            /*
             * Continue on the UI thread: uninstall after a successful refund, otherwise show
             * the refund failed dialog.
             */
            UninstallActivity.this.mHandler.post(new Runnable() {
                public void run() {
                    if (refundSuccess) {
                        // Drops the cached server copy so later loads of this asset reflect the
                        // refund.
                        mAssetService.invalidateById(mServerAssetId);
                        performUninstall();
                    } else {
                        displayRefundFailedDialog();
                    }
                }
            });
        }

        @Override
        public void displayResults() {
            // Only the snippet is refreshed: setupView would start the refund or uninstall again.
            updateSnippet();
        }
    }

    /**
     * An asynchronous action that loads {@link Asset} data when a user attempts to uninstall.
     */
    private class UninstallApplicationLoader extends BaseActivity.AssetInfoLoader {

        public UninstallApplicationLoader(String assetId, AssetItemAdapter assetAdapter) {
            super(assetId, assetAdapter, true);
        }

        @Override
        public void displayResults() {
            // The base class runs first so the adapter holds the loaded asset before setupView
            // reads position 0.
            super.displayResults();
            setupView();
        }
    }

    /**
     * A {@link DialogAccessor} implementation for the report application dialog
     */
    private class ReportAppDialogAccessor implements DialogAccessor {

        public void saveState(Bundle bundle, int id) { }

        public void restoreState(Bundle bundle, int id) { }

        public Dialog create() {
            // A new dialog is built on each create; its comment survives recreation through the
            // dialog's own save and restore methods rather than the accessor's empty ones.
            return new ReportAppDialog(UninstallActivity.this);
        }

        public void prepare(Dialog dialog) { }

        private class ReportAppDialog extends AlertDialog {

            /**
             * Latest comment text, kept by the watcher so onSaveInstanceState can store it; null
             * until the text first changes.
             */
            protected String mCurrentComment;

            public ReportAppDialog(Context context) {
                super(context);
                // Inflated with the activity as context, and the comment box is captured for the
                // report button's listener.
                View v = Util.inflateView(R.layout.report_app_dialog, UninstallActivity.this);
                final TextView commentBox = (TextView)v.findViewById(R.id.review_comment);

                setIcon(R.drawable.ic_dialog);
                setTitle(R.string.report_dialog_title);
                setView(v);
                setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.report_abuse_label),
                        new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the typed comment as a harmful-to-device flag, then shows
                                // a toast and finishes with RESULT_OK without waiting for the
                                // request.
                                ServiceLocator.getAsynchRequestRunner().runRequest(
                                        new ReportApplicationRequest(mActualAssetId,
                                                commentBox.getText().toString()));
                                displayToast(R.string.asset_flagged_text);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                // A null listener makes cancel just dismiss the dialog.
                setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.review_dialog_cancel),
                        (OnClickListener) null);
                commentBox.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        // Disable the report button if the comment is empty.
                        Button button = getButton(BUTTON_POSITIVE);
                        // Re-evaluated on every edit: typing "x" enables the button, and deleting
                        // back to empty disables it again.
                        button.setEnabled(true);
                        if (s.length() == 0) {
                            button.setEnabled(false);
                        }

                        mCurrentComment = s.toString();
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            @Override
            protected void onStart() {
                super.onStart();
                // Reset the state of the dialog
                TextView commentBox = (TextView) findViewById(R.id.review_comment);
                // Each time the dialog is shown the comment is cleared, which also runs
                // afterTextChanged and resets mCurrentComment to an empty string.
                commentBox.setText("");
                // Disabled explicitly so the report button starts off on every showing, regardless
                // of the watcher.
                getButton(BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle bundle = super.onSaveInstanceState();
                // Stores null if no text change has happened yet; onRestoreInstanceState treats
                // that as an empty comment.
                bundle.putString("reportAppDialogIcicleKeyComment", mCurrentComment);
                return bundle;
            }

            @Override
            public void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
                String comment = savedInstanceState.getString("reportAppDialogIcicleKeyComment");

                TextView commentBox = (TextView) findViewById(R.id.review_comment);
                if (comment != null) {
                    commentBox.setText(comment);
                } else {
                    commentBox.setText("");
                }
                // Enabled only for non-empty text; for example, a restored comment "spam" enables
                // the button, while a missing one leaves it disabled.
                getButton(BUTTON_POSITIVE).setEnabled(commentBox.getText().length() > 0);
            }
        }
    }

    /**
     * Submits the chosen uninstall reason; as a static class it keeps only the id and reason, not
     * a reference to the activity.
     */
    private static class AsynchUninstallReasonRequest
            implements AsynchRequestRunner.ManagedAsynchRequest {

        private final String mAssetId;
        private final UninstallReasonRequest.Reason mReason;

        public AsynchUninstallReasonRequest(
                String assetId, UninstallReasonRequest.Reason reason) {
            mAssetId = assetId;
            mReason = reason;
        }

        /**
         * Queues the reason request and then flushes the request manager in the same call;
         * ApiException and IOException propagate to the runner.
         */
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            UninstallReasonRequest uninstallReasonRequest = new UninstallReasonRequest();
            uninstallReasonRequest.setAssetId(mAssetId);
            uninstallReasonRequest.setReason(mReason);
            new UninstallReasonService(requestManager)
                    .queueUninstallReasonRequest(uninstallReasonRequest);
            requestManager.doRequests();
        }

        public void onException(Throwable ex) {
            // A failed submission is only logged at debug level; the user is not told.
            Log.d("Failed to send uninstall reason %s for asset %s: %s", mReason, mAssetId, ex);
        }
    }


    /**
     * An asynchronous action that sends an application flag request.
     */
    private static class ReportApplicationRequest
            implements AsynchRequestRunner.ManagedAsynchRequest {

        private final String mAssetId;
        private final String mReportMessage;

        public ReportApplicationRequest(String assetId, String reportMessage) {
            mAssetId = assetId;
            mReportMessage = reportMessage;
        }

        /**
         * Builds a harmful-to-device flag carrying the user's comment and sends it immediately by
         * flushing the request manager.
         */
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            ModifyCommentRequest modifyCommentRequest = new ModifyCommentRequest();
            modifyCommentRequest.setAssetId(mAssetId);
            modifyCommentRequest.setFlagType(ModifyCommentRequest.FlagType.HARMFUL_TO_DEVICE);
            modifyCommentRequest.setFlagMessage(mReportMessage);
            modifyCommentRequest.setNonFlagFlow(true);

            new ModifyCommentService(requestManager).queueModifyComment(modifyCommentRequest);
            requestManager.doRequests();
        }

        public void onException(Throwable ex) {
            // A failed flag is only logged; the activity has already finished by the time this
            // could run.
            Log.d("Failed to flag application %s: %s", mAssetId, ex);
        }
    }
}
