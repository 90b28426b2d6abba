package com.market.market11.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.market.market11.AlertUtil;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.model.Asset;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchaseOrderRequest;
import com.market.market11.model.PurchaseOrderResponse;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductRequest;
import com.market.market11.model.PurchaseProductResponse;
import com.market.market11.model.PurchaseResult;
import com.market.market11.util.Util;

/**
 * Displays the purchase dialog for a purchase request initiated by a
 * background application.
 */
public class InAppBuyPageActivity
        extends BaseBuyPageActivity
        implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    /** The dialog that hosts the purchase UI. */
    private Dialog mDialog;

    /** The custom title bar of the dialog. */
    private View mInAppTitleBarView;

    /** The view that displays the item title. */
    private TextView mItemTitleView;

    /** The view that displays the item description. */
    private TextView mItemDescriptionView;

    /** The {@link Uri} of the help page opened from the error dialog. */
    private Uri mHelpUri;

    /** The request ID that this activity is currently serving. */
    private long mRequestId;

    /** The response code associated with the error that occurred */
    private MarketBillingService.ResponseCode mResponseCode;

    /** Whether an error dialog is being displayed. */
    private boolean mDisplayingErrorDialog;

    /** An interface used to manage a single displayed error dialog. */
    private AlertUtil.MutableDialogAccessor mErrorDialogAccessor;

    @Override
    protected void initClass(Bundle icicle) {
        // Shrink the main window so only the dialog is visible
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A 1x1 window keeps the activity itself effectively invisible, so only the purchase
        // dialog shows on screen.
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);

        // Missing extra yields request ID 0; the ID is passed back unchanged with every response
        // code sent for this request.
        mRequestId = getIntent().getLongExtra("request_id", 0);
        mErrorDialogAccessor = AlertUtil.registerMutableDialogAccessor(this,
                // positive button: finish this activity
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller gets the code picked when the error was shown before the
                        // dialog closes, so each error path reports exactly one result.
                        MarketBillingService.sendResponseCode(InAppBuyPageActivity.this, mPackageName,
                                mRequestId, mResponseCode);
                        mDialog.dismiss();
                        finish();
                    }
                },
                // event button: visit help page
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is reported before the help page opens, because finish()
                        // follows and nothing else reports for this request afterwards.
                        MarketBillingService.sendResponseCode(InAppBuyPageActivity.this, mPackageName,
                                mRequestId, mResponseCode);
                        mDialog.dismiss();

                        // mHelpUri is set only when the error dialog was built with a help URL,
                        // which is the only case that shows this button.
                        Intent help = new Intent(Intent.ACTION_VIEW, mHelpUri);
                        startActivity(help);
                        finish();
                    }
                },
                null);
    }

    @Override
    protected View createViewOnStart() {
        // The dialog has to exist and be shown before findViewById can locate the inner view
        // inside it.
        initDialogViews();
        View customView = mDialog.findViewById(R.id.buy_custom_inner_view);
        setupWidgets(customView, mInAppTitleBarView);
        return customView;
    }

    @Override
    protected View getTitleBarView() {
        return mInAppTitleBarView;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed on every stop; onRestart builds a fresh one so a returning user
        // sees the purchase UI again.
        mDialog.dismiss();

        // If the activity is finishing, report the request as canceled.
        if (isFinishing() && (mCurrentState != null)) {
            MarketBillingService.sendResponseCode(this, mPackageName, mRequestId,
                    MarketBillingService.ResponseCode.RESULT_USER_CANCELED);
        }
    }

    @Override
    protected void onOrderSuccess(PurchaseOrderResponse purchaseResponse) {
        // The calling application hears of the completed purchase; onStop reports only a page
        // left before it was done.
        MarketBillingService.sendResponseCode(this, mPackageName, mRequestId,
                MarketBillingService.ResponseCode.RESULT_OK);
        super.onOrderSuccess(purchaseResponse);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-create the dialog each time we restart the activity.
        initDialogViews();
    }

    @Override
    protected String getDefaultRefundPolicy() {
        // An empty policy means no default refund text is shown for in-app items.
        return "";
    }

    @Override
    protected boolean addAssetRequest(PurchasePostAction purchasePostAction) {
        // Nothing to do here.
        return false;
    }

    @Override
    protected boolean addAppIconRequest(PurchasePostAction purchasePostAction) {
        // The asset ID doubles as the in-app product ID here, so the icon is requested under that
        // ID.
        purchasePostAction.queueIconRequest(mAssetId);
        return true;
    }

    @Override
    protected boolean addPurchaseProductRequest(PurchasePostAction purchasePostAction) {
        PurchaseProductRequest req = new PurchaseProductRequest();
        req.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
        req.setProductId(mAssetId);
        // The package name, version code and signature hash identify the calling application to
        // the server for this product.
        req.setPackageParams(mPackageName, mVersionCode, computeSignatureHash(mPackageName));
        purchasePostAction.queuePurchaseProductRequest(req);
        return true;
    }

    @Override
    protected void setPurchasePostProductType(PurchasePostRequest req) {
        req.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
    }

    @Override
    protected void setPurchaseOrderProductType(PurchaseOrderRequest req) {
        req.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
    }

    @Override
    protected void setSignatureHash(PurchasePostRequest req) {
        req.setPackageParams(mPackageName, mVersionCode, computeSignatureHash(mPackageName));
    }

    @Override
    protected void setSignatureHash(PurchaseOrderRequest req) {
        req.setPackageParams(mPackageName, mVersionCode, computeSignatureHash(mPackageName));
    }

    @Override
    public void onImageLoaded(GetImageResponse response, Asset.AppImageUsage usage) {
        // Once an error dialog is up, late responses must not redraw the purchase UI behind it.
        if (!mDisplayingErrorDialog) super.onImageLoaded(response, usage);
    }

    @Override
    public void onPurchaseProductResponse(PurchaseProductResponse response) {
        // Title and description stay unchanged when the response leaves them null.
        if (!mDisplayingErrorDialog) {
            super.onPurchaseProductResponse(response);

            String title = response.getItemTitle();
            String description = response.getItemDescription();
            if (title != null) {
                mItemTitleView.setText(title);
            }
            if (description != null) {
                mItemDescriptionView.setText(description);
            }
        }
    }

    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        // Responses that arrive after destruction are dropped, since views and dialogs may be
        // gone.
        if (!mDestroyed) {
            PurchaseResult result = postResponse.getPurchaseResult();
            switch (result) {
                case ERROR_ITEM_UNAVAILABLE:
                    mResponseCode = MarketBillingService.ResponseCode.RESULT_ITEM_UNAVAILABLE;
                    displayErrorDialog(R.string.inapp_buypage_error_head_item_un,
                            R.string.inapp_buypage_error_body_item_un, null);
                    break;
                case ERROR_PURCHASED_OR_PENDING:
                    // An item that is already owned or pending is still reported as RESULT_OK,
                    // while the user sees the explanation dialog.
                    mResponseCode = MarketBillingService.ResponseCode.RESULT_OK;
                    displayErrorDialog(
                            R.string.inapp_buypage_error_head_item_already_owned,
                            R.string.inapp_buypage_error_body_item_already_owned,
                            null);
                    break;
                case ERROR_DEVELOPER_ERROR:
                    mResponseCode = MarketBillingService.ResponseCode.RESULT_DEVELOPER_ERROR;
                    displayErrorDialog(R.string.inapp_buypage_error_head_developer_error,
                            R.string.inapp_buypage_error_body_developer_error,
                            "http://www.google.com/support/androidmarket/bin/"
                                    + "answer.py?answer=1084187&hl=%lang%&dl=%region%");
                    break;
                default:
                    // Every other result goes through the shared buy page handling.
                    super.onPostResponse(postResponse);
            }
        }
    }

    @Override
    protected void onRetryPanelCanceled() {
        // This reports the code that onDisplayErrorUi set for the failure being retried before the
        // base class closes the panel.
        MarketBillingService.sendResponseCode(this, mPackageName, mRequestId, mResponseCode);
        super.onRetryPanelCanceled();
    }

    @Override
    protected void onDisplayErrorUi(BaseActivity.BaseAction.RequestErrorType errorType) {
        // Map the error type to the response code reported to the calling application.
        if (errorType == BaseActivity.BaseAction.RequestErrorType.NETWORK_ERROR) {
            // Network failures are told apart from all others so the caller can tell a temporary
            // outage from a general error.
            mResponseCode = MarketBillingService.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
        } else {
            mResponseCode = MarketBillingService.ResponseCode.RESULT_ERROR;
        }

        super.onDisplayErrorUi(errorType);
    }

    /**
     * Displays a dialog containing an error.
     * @param headId The id of the header string for the message.
     * @param bodyId The id of the body string for the message.
     * @param helpUrl If this is not null, a "help" button is also displayed
     *        and linked to this URL.
     */
    private void displayErrorDialog(int headId, int bodyId, String helpUrl) {
        // Setting this first blocks image and product responses that arrive while the dialog is
        // being built.
        mDisplayingErrorDialog = true;

        String eventString = null;
        // Without a URL the event button text stays null, so only the positive button is shown.
        if ((helpUrl != null)) {
            mHelpUri = Uri.parse(Util.replaceLanguageAndRegion(helpUrl));
            eventString = getString(R.string.help_event);
        }

        String title = getString(headId);
        String message = getString(bodyId);

        AlertUtil.displayTitleMessageDialog(this, mErrorDialogAccessor, title, message,
                getString(R.string.positive_button), eventString);
    }

    private void initDialogViews() {
        mDialog = makeDialog();
        mDialog.show();
    }

    private Dialog makeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View v = View.inflate(this, R.layout.custom_buy_page_buttons, null);
        builder.setView(v);

        // The title bar is kept in a field because getTitleBarView and setupWidgets read it after
        // the dialog is created.
        mInAppTitleBarView = View.inflate(this, R.layout.in_app_title_bar, null);
        builder.setCustomTitle(mInAppTitleBarView);
        builder.setInverseBackgroundForced(true);
        // The dialog takes key events, so the activity's own back handling never sees them.
        builder.setOnKeyListener(this);

        return builder.create();
    }

    @Override
    protected void setupWidgets(View mainButtonView, View titleBarView) {
        super.setupWidgets(mainButtonView, titleBarView);
        mItemTitleView = (TextView) mainButtonView.findViewById(R.id.inapp_item_title);
        mItemDescriptionView = (TextView) mainButtonView.findViewById(R.id.inapp_item_description);
    }

    public void updateStateDependentUi(String packageName, LocalAssetInfo.AssetState localAssetState) {
        // This activity doesn't care about any local states, so do nothing.
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Dismiss the dialog and finish once the back key is released.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mDialog.dismiss();
                    finish();
                }
                break;

            default:
                // Unhandled keys are passed on to the dialog's default handling.
                consumed = false;
        }

        return consumed;
    }
}
