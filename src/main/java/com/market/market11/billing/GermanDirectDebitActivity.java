package com.market.market11.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.market.market11.AssetItemAdapter;
import com.market.market11.R;
import com.market.market11.model.Address;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.DebitCard;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseResult;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

/**
 * Screen where the user enters a German direct-debit account (IBAN, SWIFT, name, phone and
 * address) and submits it through a purchase post request. The save button is enabled only while
 * the state is ADD_CARD.
 */
public class GermanDirectDebitActivity extends BasePurchaseActivity
        implements View.OnClickListener, AssetItemAdapter.OnImagesLoadedListener {
    // UI Elements
    private ScrollView mScrollView;
    private ImageView mThumbnailView;
    private Button mSaveButton;

    // Other members
    enum State {
        /**
         * Only this state enables the save button, and onClick acts only while in it.
         */
        ADD_CARD,                       // user adds card information
        /**
         * Set just before the request is sent, so the button stays disabled until a response
         * arrives.
         */
        SAVING_CARD,                    // submitting card info to API
        /**
         * Set when the server reports an auth error. The next completed token fetch then resubmits
         * the card.
         */
        RETRY_SAVE_AFTER_AUTH           // retry to save card after refreshing auth
    }
    /**
     * Stored by ordinal in onSaveInstanceState and restored by index in onCreate, so reordering
     * the enum constants changes how a saved state is read back.
     */
    private State mCurrentState;

    // Class containing purchase post logic
    private PurchasePostAction mPurchasePostAction;
    private String mTransactionId;
    private boolean mTosAccepted;
    private String mTosUrl;
    private String mTosText;
    private AssetItemAdapter mAssetAdapter;
    private ProgressDialogAccessor mAccessor;

    @Override
    protected void onCreate(Bundle icicle) {
        // The progress dialog is registered before any request can run, because
        // addBillingInstrument shows it.
        super.onCreate(icicle);
        // Setup progress dialog
        final String message = getResources().getString(R.string.dialog_processing_message);
        mAccessor = new ProgressDialogAccessor(message);
        registerDialog(mAccessor);
        // Initialize state
        State state = State.ADD_CARD;   // default state
        if (icicle != null) {
            // If the key is missing, ADD_CARD's ordinal is used, so a bundle without a state
            // starts in ADD_CARD.
            final int stateAsInt = icicle.getInt("state", State.ADD_CARD.ordinal());
            state = State.values()[stateAsInt];
        }
        // Setup the static widgets
        setupWidgets();
        // Update UI dependent solely on the state
        setState(state);
        // Runs before any response. With both TOS fields null, tosUrlAccepted returns true and
        // tosExplicitlyAccepted returns false.
        resetTosFields();
        // Set other members based on extras, and friends
        final Intent intent = getIntent();
        mTransactionId = intent.getStringExtra("transaction_id");
        // Without an asset id the activity finishes as cancelled. The statements after this block
        // still run in this call.
        if (mAssetId == null) {
            Log.w("asset id is null");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // Create un-managed purchase post action
        mPurchasePostAction = new PurchasePostAction(this, mRequestManager);

        // Create asset adapter and start calling listeners on this object
        mAssetAdapter = new AssetItemAdapter(this, mHandler);
        // Registering this listener makes onImageLoaded fire as adapter images arrive.
        mAssetAdapter.addImagesLoadedListener(this);
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);
    }

    @Override
    protected View createView(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cardinfo);
        // The title feature is requested before setContentView, as Android requires.
        return findViewById(R.id.empty_layout_id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity re-checks both auth tokens and may
        // trigger initializeState again.
        startSetupActionChain(false);
        displayWidgets();
    }

    @Override
    public void onClick(View v) {
        // Clicks outside ADD_CARD are ignored, so a repeated tap during a save sends nothing.
        if (v == mSaveButton) {
            if (mCurrentState == State.ADD_CARD) {
                // A declined TOS checkbox blocks the submit and shows an error instead.
                if (tosUrlAccepted()) {
                    // Submit the new BI to purchase post server which adds it
                    // to user's account.
                    addBillingInstrument();
                } else {
                    displayTosErrorMessage();
                }
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void startSetupActionChain(boolean refresh) {
        // Start the CHECKOUT authentication state machine
        boolean initiated = false;
        // A checkout fetch is started when either the cached token or the service's token is
        // absent.
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            initiated = true;
            initiateGetAuthToken(sCheckoutService);
        }
        // Start the ANDROID authentication state machine.  This triggers a call
        // to initializestate.
        if (!haveAuthToken(AuthService.ANDROID) || !initiated) {
            initiateGetAuthToken(AuthService.ANDROID);
        }
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // nothing to do
    }

    private void setState(State newState) {
        Log.i("new state: " + newState);
        mCurrentState = newState;
        // Every state other than ADD_CARD disables saving.
        if (mCurrentState == State.ADD_CARD) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    private void setupWidgets() {
        // Set member variables for widgets
        mScrollView = (ScrollView) findViewById(R.id.cardinfo_scrollview);
        mSaveButton = (Button) findViewById(R.id.cardinfo_save);
        mSaveButton.setOnClickListener(this);
        EditText debitEntry = (EditText) findViewById(R.id.debit_entry);
        EditText swiftEntry = (EditText) findViewById(R.id.swift_entry);
        EditText line1 = (EditText) findViewById(R.id.line1);
        EditText line2 = (EditText) findViewById(R.id.line2);
        EditText cityName = (EditText) findViewById(R.id.city);
        EditText zipCode = (EditText) findViewById(R.id.zip);

        // Since we're just setting static strings here, we can do this only once
        debitEntry.setHint(R.string.debit_card_hint);
        swiftEntry.setHint(R.string.swift_card_hint);
        line1.setHint(R.string.line1);
        line2.setHint(R.string.line2);
        cityName.setHint(R.string.city);
        zipCode.setHint(R.string.zip);
    }

    private void displayWidgets() {
        displayTOSWidget();
    }

    private void resetTosFields() {
        mTosAccepted = false;
        mTosUrl  = null;
        mTosText = null;
    }

    private void displayTosErrorMessage() {
        final Toast errorMessage = Toast.makeText(this,
                R.string.mdpi_tos_error_message, Toast.LENGTH_LONG);
        errorMessage.show();
    }

    /**
     * With no TOS URL there is no checkbox to check, so the input counts as accepted.
     */
    private boolean tosUrlAccepted() {
        boolean accepted = true;
        if (mTosUrl != null) {
            CheckBox tosView = (CheckBox) findViewById(R.id.mdpi_tos_checkbox);
            accepted = tosView.isChecked();
        }
        return accepted;
    }

    /**
     * Acceptance here decides whether the request carries the TOS flag. Dialog text takes
     * precedence over a URL. With neither present, the answer is false.
     */
    private boolean tosExplicitlyAccepted() {
        if (mTosText != null) {
            // User accepted in the dialog
            return mTosAccepted;
        } else if (mTosUrl != null) {
            // User checked the check box.
            return ((CheckBox) findViewById(R.id.mdpi_tos_checkbox)).isChecked();
        }
        return false;
    }

    private void displayTOSWidget() {
        final CheckBox checkBox = (CheckBox) findViewById(R.id.mdpi_tos_checkbox);
        int visibility = View.GONE;
        // Empty strings count as absent, so an empty TOS text falls through to the URL check.
        if (mTosText != null && mTosText.length() > 0) {
            // Display a dialog with the tos text
            displayCheckoutTosDialog();
        } else if (mTosUrl != null && mTosUrl.length() > 0) {
            checkBox.setText(Html.fromHtml(
                    String.format(getString(R.string.mdpi_tos_text), mTosUrl)));
            // This makes the HTML link inside the checkbox label clickable.
            checkBox.setMovementMethod(LinkMovementMethod.getInstance());
            visibility = View.VISIBLE;
        }
        // The checkbox is visible only for a non-empty URL. In the dialog case it stays hidden.
        checkBox.setVisibility(visibility);
    }

    private void displayCheckoutTosDialog() {
        final View contentView = Util.inflateView(R.layout.tos_webview, this);
        WebView tosView = (WebView) contentView.findViewById(R.id.tos_text);
        tosView.loadData(mTosText, "text/html", "utf-8");
        DialogInterface.OnClickListener jumpLinkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining ends the activity as cancelled. Accepting only records the choice.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mTosAccepted = true;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mTosAccepted = false;
                        displayTosErrorMessage();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                }
            }
        };
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(Util.inflateView(R.layout.tos_title, this));
        alertBuilder.setView(contentView);
        alertBuilder.setPositiveButton(R.string.mdpi_tos_accept_button, jumpLinkListener);
        alertBuilder.setNegativeButton(R.string.mdpi_tos_decline_button, jumpLinkListener);
        // The dialog cannot be dismissed without choosing, so mTosAccepted is always set by one of
        // the two buttons.
        alertBuilder.setCancelable(false);
        alertBuilder.create().show();
    }

    /**
     * Gets the debit card from the users input fields. Does not do any verification.
     * @return a DebitCard object with the information
     */
    private DebitCard getDebitCardFromInput() {
        final String swift = ((EditText) findViewById(R.id.swift_entry)).getText().toString();
        final String iban = ((EditText) findViewById(R.id.debit_entry)).getText().toString();
        // Create address from fields
        final String line1 = ((EditText) findViewById(2131165199)).getText().toString();
        final String line2 = ((EditText) findViewById(2131165201)).getText().toString();
        final String city = ((EditText) findViewById(2131165274)).getText().toString();
        final String state = ((EditText) findViewById(R.id.state)).getText().toString();
        final String zip = ((EditText) findViewById(2131165207)).getText().toString();
        // The account's address is always German
        final Address address = new Address(line1, line2, city, state, zip, "DE");
        final String name = ((EditText) findViewById(R.id.name)).getText().toString();
        final String phoneNumber = ((EditText) findViewById(R.id.phone_number)).getText().toString();
        DebitCard debitCard = new DebitCard(iban, swift, name, phoneNumber, address, true);
        return debitCard;
    }

    /**
     * Prefills the phone number field with the device's line number, unless the user
     * has already entered one.
     */
    private void setupAddressWidget() {
        String phoneNumber = getVendingApplication().getLineNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            final EditText phoneView = (EditText) findViewById(R.id.phone_number);
            // Strips one leading '1'. For example, "15551234567" becomes "5551234567" before
            // formatting.
            if (phoneNumber.charAt(0) == '1') {  // get rid of leading "1"
                phoneNumber = phoneNumber.substring(1);
            }
            // Only format number if the user has not started entering their phone number.
            if (TextUtils.isEmpty(phoneView.getText())) {
                phoneView.setText(PhoneNumberUtils.formatNumber(phoneNumber));
            }
        }
    }

    /**
     * Submits the entered debit card through a purchase post request.
     */
    private void addBillingInstrument() {
        // The fields are read before the state change. The input is sent unvalidated.
        final DebitCard debitCard = getDebitCardFromInput();
        // The button is disabled before sending, so a second tap cannot post a duplicate request.
        setState(State.SAVING_CARD);
        // Add the debit card using the purchase post request.
        final PurchasePostRequest request =
                new PurchasePostRequest(sCheckoutToken, mAssetId, mTransactionId, debitCard);
        // The flag is only ever set to true here. Without explicit acceptance it is left at the
        // request's default.
        if (tosExplicitlyAccepted()) {
            request.setTosAccepted(true);
        }
        mPurchasePostAction.executePostRequest(request, this, this);
        // Show the progress dialog while saving
        displayDialog(mAccessor);
    }

    /**
     * Completes setup of this activity and initializes state. called from
     * {@link #onAuthTokenComplete(AuthService, String)}.
     */
    private void initializeState() {
        // Asset and merchant information retrieval
        final AssetRequest assetRequest = new AssetRequest();
        // Only the basic asset info is requested. Extended info is not needed for the snippet.
        assetRequest.setRetrieveExtendedInfo(false);
        assetRequest.addAssetId(mAssetId);
        mPurchasePostAction.queueAssetRequest(assetRequest, mAssetAdapter);
        // The queued asset request is executed by start, and results reach onAssetLoaded and
        // onPostResponse.
        mPurchasePostAction.start(this, this);
    }

    @Override
    protected void onAuthTokenComplete(AuthService service, String authToken) {
        Log.i("");
        // Tokens can arrive after the activity is destroyed. Touching UI or starting requests then
        // is avoided.
        if (mDestroyed) {
           return;
        }
        super.onAuthTokenComplete(service, authToken, false);

        if (service == sCheckoutService) {
            // The checkout token is cached in the shared static field used by later requests.
            sCheckoutToken = authToken;
        }
        // Execute the current state after all authentications finish. We only do
        // this here.
        if (haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService) &&
                sCheckoutToken != null) {
            // SAVING_CARD is not handled, so a token arriving mid-save starts nothing new.
            switch (mCurrentState) {
                case ADD_CARD:
                    initializeState();
                    break;
                case RETRY_SAVE_AFTER_AUTH:
                    // Any pending action is cancelled before resubmitting, so the retry does not
                    // run alongside the failed attempt.
                    mPurchasePostAction.cancel();
                    addBillingInstrument();
                    break;
            }
        }
    }

    @Override
    public void onPostResponse(PurchasePostResponse postResponse) {
        Log.d("PostResponse = {%s}", postResponse);
        // A null response is ignored and leaves the state as it was, which may be SAVING_CARD.
        if (mDestroyed || postResponse == null) {
            return;
        }

        final PurchaseResult purchaseResult = postResponse.getPurchaseResult();
        // Initialize widgets and UI
        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.cardinfo_progress_bar).setVisibility(View.GONE);
        setupAddressWidget();
        displayWidgets();
        // The progress dialog is hidden for every result before the outcome is handled.
        hideDialog(mAccessor);
        switch (purchaseResult) {
            case OK:
                // Handle the successful post
                handleSuccessfulPost(postResponse);
                break;
            case ERROR_GAIA_AUTH:
                // The checkout token is invalid.
                Log.w("Invalid checkout token");
                // The state is set before invalidating the token, because the token refresh calls
                // back into onAuthTokenComplete, which reads this state to retry.
                setState(State.RETRY_SAVE_AFTER_AUTH);
                invalidateAuthToken(sCheckoutService);
                break;
            default:
                Log.e("unexpected error: " + purchaseResult);
                // Returning to ADD_CARD re-enables the button, so the user can correct the input
                // and retry.
                setState(State.ADD_CARD);
                final String title = getString(R.string.generic_error_dialog_title);
                final String message = getString(R.string.unexpected_exception_dialog_message);
                displayAlertMessage(title, message, true);
                break;
        }
    }

    /**
     * This method is called after a successful debit card save. It handles processing of
     * TOS.
     * @param postResponse an instance of {@link PurchasePostResponse}
     */
    private void handleSuccessfulPost(PurchasePostResponse postResponse) {
        Log.i("");
        // TOS fields from any previous response are cleared before this response's fields are
        // applied.
        resetTosFields();
        // Check to see if TOS needs to be displayed.
        if (postResponse.hasTermsOfServiceText()) {
            mTosText = postResponse.getTermsOfServiceText();
        } else if (postResponse.hasTermsOfServiceUrl()) {
            mTosUrl = postResponse.getTermsOfServiceUrl();
        }
        // The activity finishes right after storing the TOS values, so they are not shown on this
        // screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onImageLoaded(int position, Asset.AppImageUsage imageUsage, int imageId) {
        Log.i("");
        if (imageUsage == Asset.AppImageUsage.ICON) {
            // Icon loads can complete after destruction, or before the snippet has created
            // mThumbnailView.
            if (!mDestroyed && mThumbnailView != null) {
                final BitmapDrawable bitmapDrawable = mAssetAdapter.getBitmapAt(
                        position, imageUsage);
                mThumbnailView.setImageDrawable(bitmapDrawable);
                mThumbnailView.invalidate();
            }
        }
    }

    /**
     * Gets the view for asset snippet and adds them to the layout defined in the
     * view. After calling this, member variable {@link #mThumbnailView} will be set to
     * thumbnail image view for later use.
     */
    private void displayAssetSnippet() {
        if (mDestroyed) {
            return;
        }
        final FrameLayout snippet = (FrameLayout) findViewById(R.id.asset_item_embedded);
        // The adapter holds the single requested asset, so position 0 is its row.
        final View assetSnippetView = mAssetAdapter.getView(0, null, snippet);
        // Make the snippet author row visible
        assetSnippetView.findViewById(R.id.asset_item_author_row).setVisibility(View.VISIBLE);
        // The snippet is appended each time this runs, so repeated asset loads add more than one
        // view.
        snippet.addView(assetSnippetView);
        mThumbnailView = (ImageView) assetSnippetView.findViewById(R.id.asset_item_image_view);
    }

    @Override
    public void onAssetLoaded() {
        Log.i("");
        displayAssetSnippet();
        // Enable the scroll view and hide the progress bar
        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.cardinfo_progress_bar).setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate by ordinal.
        outState.putInt("state", mCurrentState.ordinal());
        outState.putString("assetid", mAssetId);
    }
}
