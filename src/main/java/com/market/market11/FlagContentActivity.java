/*
 * Lets the user flag one market asset with a chosen reason and an optional comment. onCreate wires
 * the reason radio group, the submit and cancel buttons and a comment dialog, then starts an
 * action chain whose LoadAssetInfoAction fetches the asset into the adapter and shows its snippet,
 * with the icon filled in later by onImageLoaded. Submitting either posts at once or first opens
 * FlagDialog when the chosen flag type needs a comment. postFlag hands a FlagRequest to the shared
 * async runner and finishes with RESULT_OK without waiting for it. The chosen flag type is kept
 * across recreation in the saved bundle, and the dialog saves its typed comment on its own.
 */
package com.market.market11;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.ModifyCommentService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.controller.DialogAccessor;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.ModifyCommentRequest;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the adapter as an OnImagesLoadedListener, so the adapter reports each
 * finished bitmap load through onImageLoaded.
 */
public class FlagContentActivity extends BaseActivity
        implements AssetItemAdapter.OnImagesLoadedListener {

    private AssetService mAssetService;

    private String mAssetId;
    private Asset mAsset;
    /**
     * Null until submit is clicked or a saved value is restored; both the dialog title and
     * postFlag read it.
     */
    private ModifyCommentRequest.FlagType mFlagType;
    private RadioGroup mFlagRadioButtons;
    /**
     * Set only by the dialog's OK button, so it stays null for flag types that need no comment,
     * and FlagRequest then skips setFlagMessage.
     */
    private String mFlagMessage;
    private AssetItemAdapter mAssetAdapter;
    private DialogAccessor mExtendedMessageDialog;
    /**
     * Null until displayAssetInfo builds the snippet, which is why onImageLoaded checks it before
     * drawing.
     */
    private ImageView mThumbnailView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flag_content_activity);

        mFlagRadioButtons = (RadioGroup) findViewById(R.id.flag_options);
        // Hide the content rating option when VENDING_HIDE_CONTENT_RATING is set
        boolean hideContent = VendingGservicesKeys.VENDING_HIDE_CONTENT_RATING.get();
        // GONE removes the content-rating option from the layout, so it takes no space in the
        // group.
        if (hideContent) {
            mFlagRadioButtons.findViewById(
                ModifyCommentRequest.FlagType.IMPROPER_CONTENT_RATING.flagRadioButtonId())
                .setVisibility(View.GONE);
        }
        final Button submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag type comes from whichever radio button is checked; the checked-change
                // listener below enables this button on the first selection.
                mFlagType = ModifyCommentRequest.FlagType.forRadioId(
                    mFlagRadioButtons.getCheckedRadioButtonId());
                if (mFlagType.requireUserComment()) {
                    displayDialog(mExtendedMessageDialog);
                } else {
                    postFlag();
                }
            }
        });
        mFlagRadioButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Enable the button on first selection
                if (!submitButton.isEnabled()) {
                    submitButton.setEnabled(true);
                }
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        boolean isEverInstalled = intent.getBooleanExtra("EverInstalled", false);

        // The SHOW_ONLY_IF_OWNED options are made visible only when the caller passes
        // "EverInstalled" as true; otherwise they keep the visibility the layout gives them.
        if (isEverInstalled) {
            for (ModifyCommentRequest.FlagType type :
                ModifyCommentRequest.FlagType.SHOW_ONLY_IF_OWNED) {
                findViewById(type.flagRadioButtonId()).setVisibility(View.VISIBLE);
            }
        }
        mAssetId = intent.getStringExtra("assetid");

        // The accessor is kept in a field as well as registered, because the submit handler passes
        // this same instance to displayDialog.
        registerDialog(mExtendedMessageDialog = new FlagDialogAccessor());

        mAssetService = new AssetService(mRequestManager,
                ServiceLocator.getCacheManager());
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);

        // The flag type is restored by enum name so that a dialog shown again after recreation can
        // still read mFlagType for its title.
        if (icicle != null) {
            String flagTypeString = icicle.getString("flag_type");
            if (flagTypeString != null) {
                mFlagType = ModifyCommentRequest.FlagType.valueOf(flagTypeString);
            }
        }

        setAutoStartAction(new LoadAssetInfoAction());
        // The argument is true only on a fresh start and false when the activity is rebuilt from
        // saved state.
        startSetupActionChain(icicle == null);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        if (mFlagType != null) {
            icicle.putString("flag_type", mFlagType.name());
        }
        super.onSaveInstanceState(icicle);
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
    }

    /**
     * Only the ICON usage is handled, and the bitmap is read at position 0 whatever the index,
     * since the adapter holds just the one requested asset.
     */
    public void onImageLoaded(int index, Asset.AppImageUsage type, int status) {
        if (type == Asset.AppImageUsage.ICON && mThumbnailView != null) {
            BitmapDrawable drawable = mAssetAdapter.getBitmapAt(0, type);
            mThumbnailView.setImageDrawable(drawable);
            mThumbnailView.invalidate();
        }
    }

    private void displayAssetInfo() {
        // mAsset stays null when the fetch returned no items, because displayResults sets it only
        // when the adapter count is above zero.
        if (mAsset == null) {
            displayAlertMessage(getString(R.string.impossible_to_open),
                    getString(R.string.try_restarting_phone), true);
        } else {
            List<Asset.AppImageUsage> usagesToPreLoad = new ArrayList<Asset.AppImageUsage>();
            usagesToPreLoad.add(Asset.AppImageUsage.ICON);
            // Starts loading the icon only; the finished bitmap arrives later through
            // onImageLoaded.
            mAssetAdapter.loadBitmapsForAsset(0, usagesToPreLoad);
            FrameLayout snippetContainer = (FrameLayout) findViewById(R.id.asset_snippet);
            // With a null convert view the adapter builds a new snippet view for position 0, and
            // the card footer is then made visible on it.
            View assetSnippet = mAssetAdapter.getView(0, null, snippetContainer);
            assetSnippet.findViewById(R.id.card_footer).setVisibility(View.VISIBLE);
            snippetContainer.addView(assetSnippet);
            mThumbnailView = (ImageView) assetSnippet.findViewById(R.id.asset_snippet_image_icon);
        }
    }

    /**
     * The request is not awaited: the result is set to OK and the screen closes at once, and a
     * failure only reaches the log through onException.
     */
    private void postFlag() {
        ServiceLocator.getAsynchRequestRunner().runRequest(
                new FlagRequest(mAssetId, mFlagType, mFlagMessage));
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Being static and holding copies of the three values, the request keeps no reference to the
     * activity, which finishes before the request runs.
     */
    private static class FlagRequest implements AsynchRequestRunner.ManagedAsynchRequest {

        private final String mAssetId;
        private final ModifyCommentRequest.FlagType mFlagType;
        private final String mFlagMessage;

        public FlagRequest(String assetId, ModifyCommentRequest.FlagType flagType,
                String flagMessage) {
            mAssetId = assetId;
            mFlagType = flagType;
            mFlagMessage = flagMessage;
        }

        public void doRequest(RequestManager requestManager)
                throws ApiException, IOException {
            ModifyCommentRequest modifyCommentRequest = new ModifyCommentRequest();
            modifyCommentRequest.setAssetId(mAssetId);
            modifyCommentRequest.setFlagType(mFlagType);
            if (mFlagMessage != null) {
                modifyCommentRequest.setFlagMessage(mFlagMessage);
            }
            ModifyCommentService modifyCommentService = new ModifyCommentService(requestManager);
            modifyCommentService.queueModifyComment(modifyCommentRequest);
            // queueModifyComment only adds the request to the manager's queue; this call is what
            // sends it.
            requestManager.doRequests();
        }

        public void onException(Throwable t) {
            Log.d("Failed to flag asset %s: %s", mAssetId, t);
        }
    }

    /**
     * prepare queues the asset fetch with the adapter as the receiver, and displayResults then
     * reads the first loaded item from that adapter.
     */
    private class LoadAssetInfoAction extends BaseAction {

        public LoadAssetInfoAction() {
            super(FlagContentActivity.this);
        }

        public void prepare() {
            AssetRequest assetRequest = new AssetRequest();
            assetRequest.addAssetId(mAssetId);
            mAssetService.queueGetAssets(assetRequest, mAssetAdapter);
        }

        public void displayResults() {
            if (mAssetAdapter.getCount() > 0) {
                mAsset = mAssetAdapter.getAsset(0);
                // The asset is stored under "asset" in the shared parameters before any deferred
                // result is handled, so later actions in the chain can read it.
                getSharedParameters().put("asset", mAsset);
                handleDeferredResultIfNecessary();
            }
            displayAssetInfo();
        }
    }

    private class FlagDialogAccessor implements DialogAccessor {

        public Dialog create() {
            return new FlagDialog(FlagContentActivity.this);
        }

        public void prepare(Dialog dialog) {
            // The title is set on every showing because the user may pick a different flag type
            // between showings of the same dialog.
            dialog.setTitle(mFlagType.flagPromptStringResId());
        }

        public void saveState(Bundle icicle, int dialogId) {
            // No action required
        }

        public void restoreState(Bundle icicle, int dialogId) {
            // No action required
        }

        private class FlagDialog extends AlertDialog {

            /**
             * Tracks the box text on each edit so it can be saved with the dialog state.
             */
            protected String mCurrentComment;

            public FlagDialog(Context context) {
                super(context);
                final View  mFlagMessageView =
                    Util.inflateView(R.layout.flag_message, FlagContentActivity.this);
                final TextView commentBox = (TextView)
                    mFlagMessageView.findViewById(R.id.comment_box);

                setIcon(R.drawable.ic_alert_dialog_warning);
                setTitle(mFlagType.flagPromptStringResId());
                setView(mFlagMessageView);
                setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text becomes the flag message before posting; OK is enabled
                        // only while the box is non-empty, so the message is never empty here.
                        mFlagMessage = (commentBox.getText()).toString();
                        postFlag();
                    }
                });
                // A null listener makes Cancel simply dismiss the dialog without posting.
                setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.cancel), (OnClickListener) null);
                // After each edit, OK is enabled only while the box holds text, and the current
                // text is recorded for saving.
                commentBox.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setEnabled(true);
                        if (s.length() == 0) {
                            button.setEnabled(false);
                        }
                        mCurrentComment = s.toString();
                    }
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {}
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {}
                });
            }

            @Override
            protected void onStart() {
                // Each showing clears the comment box and disables OK, so text from an earlier
                // showing never carries over.
                super.onStart();
                ((TextView) findViewById(R.id.comment_box)).setText("");
                // Disable OK until there's some input
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle icicle = super.onSaveInstanceState();
                // The value is null when the user never typed in this dialog.
                icicle.putString("flagDialogIcicleKeyComment", mCurrentComment);
                return icicle;
            }

            @Override
            public void onRestoreInstanceState(Bundle icicle) {
                super.onRestoreInstanceState(icicle);
                // The text is restored only after super returns, because super may show the dialog
                // again, and onStart would then clear the box.
                final String comment = icicle.getString("flagDialogIcicleKeyComment");
                final TextView commentBox = ((TextView) findViewById(R.id.comment_box));
                if (comment != null) {
                    commentBox.setText(comment);
                } else {
                    commentBox.setText("");
                }
                // As in the text watcher, OK ends up enabled only if the restored text is
                // non-empty.
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(commentBox.getText().length() > 0);
            }
        }
    }
}
