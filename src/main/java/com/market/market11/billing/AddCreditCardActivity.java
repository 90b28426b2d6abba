/*
 * Collects a new credit card and billing address from the user and posts it as a purchase
 * instrument. onCreate wires the input widgets, restores saved state and takes a shared
 * PurchaseResponseForwarder whose PurchasePostAction queues and runs requests. onStart fetches
 * auth tokens; once every token is present, onAuthTokenComplete either loads billing countries and
 * the asset or retries a save. A save validates the input through getCreditCardFromInput, queues a
 * PurchasePostRequest and shows a progress dialog, and onPostResponse then finishes, marks bad
 * fields or re-authenticates. mCurrentState gates the save button and decides what a completed
 * token fetch triggers.
 */
package com.market.market11.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.i18n.addressinput.AddressData;
import com.android.i18n.addressinput.AddressField;
import com.android.i18n.addressinput.AddressProblems;
import com.android.i18n.addressinput.AddressWidget;
import com.android.i18n.addressinput.FormOptions;
import com.market.market11.AssetItemAdapter;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.model.Address;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.Country;
import com.market.market11.model.CreditCard;
import com.market.market11.model.GetImageResponse;
import com.market.market11.model.InputField;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchaseMetadataRequest;
import com.market.market11.model.PurchaseMetadataResponse;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseProductRequest;
import com.market.market11.model.PurchaseProductResponse;
import com.market.market11.model.PurchaseResult;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Receives save-button clicks directly and image-load callbacks through the forwarder it registers
 * with in onCreate.
 */
public class AddCreditCardActivity extends BasePurchaseActivity
        implements View.OnClickListener, AssetItemAdapter.OnImagesLoadedListener {

    private AssetItemAdapter mAssetAdapter;
    private ViewGroup mCreditCardView;
    private ScrollView mScrollView;
    protected Button mSaveButton;

    /**
     * Taken per activity class and unregistered on every destroy, but removed from the per-class
     * registry only when the activity is finishing, not on a configuration restart.
     */
    PurchaseResponseForwarder mForwarder;
    private PurchasePostAction mPurchasePostAction;

    protected AddressWidget mAddressWidget;

    /**
     * Stays null until a metadata response arrives or a saved bundle supplies it. Non-null makes
     * onCreate show the form at once and makes requestBillingCountriesAndAsset skip the network
     * round trip.
     */
    private ArrayList<Country> mCountries;
    private Country mCountry;
    protected String mSelectedCountry;

    /**
     * Set by displayError and reset by clearErrorMessages. displayErrorMessages shows its toast
     * only while this is true, so errors reported through the address widget alone do not raise
     * it.
     */
    private boolean mErrors;
    protected String mTransactionId;
    /**
     * Set by the TOS dialog buttons and consulted only when mTosText is non-null.
     */
    private boolean mTosAccepted;
    private String mTosText;
    private String mTosUrl;
    protected BaseActivity.ProgressDialogAccessor mAccessor;
    /**
     * Four-digit year and 1-12 month written by parseAndValidateExpirationDate. Both are zeroed
     * before each parse, so a failed date leaves 0/0 in the built CreditCard.
     */
    private int mExpirationYear;
    private int mExpirationMonth;
    protected EditText mExpirationMonthEntry;
    protected EditText mExpirationYearEntry;

    /**
     * The ordinal is saved in the instance bundle and read back through values(), so reordering
     * these constants changes what a restored bundle means.
     */
    enum State {
        START_STATE,
        SAVING_CARD,
        RETRY_SAVE_AFTER_AUTH,
    }
    private State mCurrentState;
    /**
     * Scratch rectangle reused for offset and scroll calculations. The displayErrors loop and the
     * runnable it posts both run on the UI thread and share it.
     */
    private Rect mTempRect = new Rect();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must run first because later code reads mExpirationMonthEntry and mExpirationYearEntry.
        setupExpirationDateEntry();

        EditText creditCardEntry = (EditText) findViewById(R.id.credit_card_number);
        // Typing accepts digits, spaces and hyphens. getCreditCardFromInput reads the number back
        // through Util.CreditCardNumberFilter.getNumbers.
        creditCardEntry.setFilters(new InputFilter[] { new Util.CreditCardNumberFilter() });
        creditCardEntry.setKeyListener(
                DigitsKeyListener.getInstance("0123456789 -"));

        final String loadingMessage = getResources().getString(R.string.p_saving_card);
        // Registered once here so addBillingInstrument and onPostResponse can show and hide the
        // same progress dialog.
        mAccessor = new BaseActivity.ProgressDialogAccessor(loadingMessage);
        registerDialog(mAccessor);

        State state = State.START_STATE;
        if (icicle != null) {
            // The state is stored as an enum ordinal. An ordinal outside the enum's range would
            // throw here.
            int mode = icicle.getInt("state", State.START_STATE.ordinal());
            state = State.values()[mode];
            mSelectedCountry = icicle.getString("selected_country");
            mCountries = icicle.getParcelableArrayList("countries");
            mTosText = icicle.getString("tos_text");
            mTosUrl = icicle.getString("tos_url");
            mTosAccepted = icicle.getBoolean("tos_accepted");
        }
        // Passes any restored selection so that getDefaultCountry decides the final country code
        // used by the spinner.
        mSelectedCountry = Util.getDefaultCountry(this, mSelectedCountry);
        // setupWidgets must precede setState, because setState dereferences mSaveButton, which
        // setupWidgets assigns.
        setupWidgets();
        setState(state);

        Intent intent = getIntent();
        mTransactionId = intent.getStringExtra("transaction_id");

        // finish() does not return from onCreate, so the remaining setup still runs even when the
        // activity is cancelled.
        if (mAssetId == null) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // Depends on mAddressWidget, which setupWidgets created above.
        clearErrorMessages();

        mForwarder = PurchaseResponseForwarder.getInstanceForClass(this, mHandler,
                mRequestManager);
        mPurchasePostAction = mForwarder.getPurchasePostAction();

        mAssetAdapter = mForwarder.getAssetAdapter();
        mAssetAdapter.setViewType(AssetItemAdapter.ViewType.SNIPPET_VIEW);

        // With restored countries, skips the loading screen. displayAssetSnippet then reads asset
        // 0 from the forwarder's adapter.
        if (mCountries != null) {
            showScreen();
            displayAssetSnippet();
        }

        mForwarder.registerPostListener(this);
        mForwarder.registerImagesLoadedListener(this);
    }


    /**
     * Creates a view for the activity.
     *
     * @param icicle A bundle that may include previous state for the activity.
     * @return The root view of the created View tree.
     */
    @Override
    protected View createView(Bundle icicle) {
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.billing_screen);
        
        View rootView = findViewById(R.id.billing_view);
        return rootView;
    }

    /**
     * The layout has two generic date fields. The month_first resource decides which one holds the
     * month, and only the exact string "true" puts the month first. clearErrorMessages clears both
     * fields by ID, so it works with either order.
     */
    private void setupExpirationDateEntry() {
        EditText expirationFirst = (EditText) findViewById(R.id.expiration_date_first);
        EditText expirationSecond = (EditText) findViewById(R.id.expiration_date_second);
        TextView expirationDivider = (TextView) findViewById(R.id.expiration_date_divider);
        boolean monthFirst = getString(R.string.month_first).equals("true");
        if (monthFirst) {
            mExpirationMonthEntry = expirationFirst;
            mExpirationYearEntry = expirationSecond;
        } else {
            mExpirationMonthEntry = expirationSecond;
            mExpirationYearEntry = expirationFirst;
        }
        mExpirationMonthEntry.setHint(R.string.expiration_month_hint);
        mExpirationYearEntry.setHint(R.string.expiration_year_hint);
        expirationDivider.setText(R.string.expiration_separator);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start without prompting the user. Token completion, not this call, drives
        // the loading of countries and the asset.
        startSetupActionChain(false);
        displayWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mForwarder.unregister();
        if (isFinishing()) {
            PurchaseResponseForwarder.removeInstanceForClass(this);
        }
    }

    /**
     * Only START_STATE reacts, so taps during SAVING_CARD or RETRY_SAVE_AFTER_AUTH are ignored,
     * even apart from the disabled button. addBillingInstrument queues the post, and start then
     * runs whatever the action holds.
     */
    public void onClick(View target) {
        if (target == mSaveButton) {
            if (mCurrentState == State.START_STATE) {
                if (tosUrlAccepted()) {
                    clearErrorMessages();
                    addBillingInstrument();
                    mPurchasePostAction.start(this, mForwarder);
                } else {
                    displayTosErrorMessage();
                }
            }
        } else {
            super.onClick(target);
        }
    }

    /**
     * Example: checkout token missing and Android token present, so only the checkout token is
     * requested. Both present, so waitingForAuth stays false and the Android token is requested
     * anyway, so its completion still reaches onAuthTokenComplete and the chain proceeds.
     */
    @Override
    protected void startSetupActionChain(boolean interactive) {
        boolean waitingForAuth = false;
        if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
            waitingForAuth = true;
            initiateGetAuthToken(sCheckoutService);
        }
        if (!haveAuthToken(BaseActivity.AuthService.ANDROID) || !waitingForAuth) {
            initiateGetAuthToken(BaseActivity.AuthService.ANDROID);
        }
    }

    /**
     * This screen has no UI tied to the asset's local install state.
     */
    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
        // no-op
    }

    /**
     * The save button is enabled only in START_STATE. This is how a save in flight or a pending
     * re-auth blocks a second submission.
     */
    private void setState(State newState) {
        mCurrentState = newState;
        if (mCurrentState == State.START_STATE) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }
    }

    protected void setupWidgets() {
        ViewGroup addressContainer = (ViewGroup) findViewById(R.id.billing_address);

        // Country is picked with a separate spinner and the name with its own field, so the
        // address widget hides those fields and the fields this form does not collect.
        FormOptions addressFormOptions = new FormOptions.Builder()
                .hide(AddressField.COUNTRY)
                .hide(AddressField.RECIPIENT)
                .hide(AddressField.ORGANIZATION)
                .hide(AddressField.DEPENDENT_LOCALITY)
                .hide(AddressField.SORTING_CODE)
                .build();

        mAddressWidget = new AddressWidget(this, addressContainer, addressFormOptions,
                new AddressMetadataCacheManager());
        mScrollView = (ScrollView) findViewById(R.id.billing_scrollview);
        mCreditCardView = (ViewGroup) findViewById(R.id.billing_credit_card_entry);
        mSaveButton = (Button) findViewById(R.id.save_instrument_button);
        mSaveButton.setOnClickListener(this);
        TextView cvcHelpTextView = (TextView) findViewById(R.id.cvc_help_icon);
        // The help URL passes through Util.replaceLanguageAndRegion and is then wrapped in an HTML
        // anchor with the localized label.
        String helpUrl = Util.replaceLanguageAndRegion(
            "http://checkout.google.com/support/bin/answer.py?answer=43073&hl=%lang%");
        String helpText = getString(R.string.billing_cvc_help);
        cvcHelpTextView.setText(Html.fromHtml(String.format(
                "<a href=\"%s\">%s</a>", helpUrl, helpText)));
        // Without LinkMovementMethod, the anchor in the TextView would not respond to taps.
        cvcHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());

        EditText creditCardEditText = (EditText) findViewById(R.id.credit_card_number);
        // The card number is focused and the keyboard raised so entry starts at the first field.
        creditCardEditText.requestFocus();
        showSoftKeyboard();
    }

    private void displayWidgets() {
        displayTOSWidget();
    }

    /**
     * Called before each save attempt so stale field errors and the mErrors flag from an earlier
     * attempt do not linger.
     */
    private void clearErrorMessages() {
        mErrors = false;

        mAddressWidget.clearErrorMessage();
        ((TextView) findViewById(R.id.expiration_date_first)).setError(null, null);
        ((TextView) findViewById(R.id.expiration_date_second)).setError(null, null);
        ((TextView) findViewById(R.id.credit_card_cvc)).setError(null, null);
        ((TextView) findViewById(R.id.credit_card_number)).setError(null, null);
        ((TextView) findViewById(R.id.phone_number)).setError(null, null);
    }

    protected void displayErrorMessages() {
        if (mErrors) {
            Toast t = Toast.makeText(this, R.string.purchase_error_message, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * A null widget still sets mErrors and logs the message, so the toast appears even when the
     * field has no view.
     */
    private void displayError(TextView widget, int messageId) {
        mErrors = true;
        Log.d(getString(messageId));
        if (widget != null) {
            widget.setError(getString(messageId));
        }
    }

    private void displayErrors(List<InputField> invalidFields) {
        View topMost = null;
        int topMostOffset = 0;
        for (InputField field : invalidFields) {
            View current = null;
            switch (field) {
                case CC_EXP_MONTH: {
                    current = mExpirationMonthEntry;
                    displayError((TextView) current, R.string.invalid_credit_card_expiration_month);
                    break;
                }
                case CC_EXP_YEAR: {
                    current = mExpirationYearEntry;
                    displayError((TextView) current, R.string.invalid_credit_card_expiration_year);
                    break;
                }
                case CC_CVC: {
                    current = findViewById(R.id.credit_card_cvc);
                    displayError((TextView) current, R.string.invalid_credit_card_cvc);
                    break;
                }
                case CC_NUMBER: {
                    current = findViewById(R.id.credit_card_number);
                    displayError((TextView) current, R.string.invalid_cc_number);
                    break;
                }
                case PERSON_NAME: {
                    current = findViewById(R.id.person_name);
                    displayError((TextView) current, R.string.invalid_person_name);
                    break;
                }
                case ADDR_WHOLE_ADDRESS:
                case ADDR_ADDRESS1:
                case ADDR_COUNTRY_CODE: {
                    current = mAddressWidget.getViewForField(AddressField.ADDRESS_LINE_1);
                    displayError((TextView) current, R.string.invalid_address_address1);
                    break;
                }
                case ADDR_ADDRESS2: {
                    current = mAddressWidget.getViewForField(AddressField.ADDRESS_LINE_2);
                    displayError((TextView) current, R.string.invalid_address_address1);
                    break;
                }
                case ADDR_CITY: {
                    current = mAddressWidget.getViewForField(AddressField.LOCALITY);
                    displayError((TextView) current, R.string.invalid_address_city);
                    break;
                }
                case ADDR_STATE: {
                    current = mAddressWidget.getViewForField(AddressField.ADMIN_AREA);
                    mAddressWidget.displayErrorMessageForInvalidEntryIn(AddressField.ADMIN_AREA);
                    break;
                }
                case ADDR_POSTAL_CODE: {
                    current = mAddressWidget.getViewForField(AddressField.POSTAL_CODE);
                    mAddressWidget.displayErrorMessageForInvalidEntryIn(AddressField.POSTAL_CODE);
                    break;
                }
                case ADDR_PHONE: {
                    current = findViewById(R.id.phone_number);
                    displayError((TextView) current, R.string.invalid_phone_number);
                    break;
                }
            }
            if (current != null) {
                if (topMost == null) {
                    topMost = current;
                    // Offsets are measured from mCreditCardView. Example: invalid fields at
                    // offsets 400 and 120 leave the view at 120 as topMost, whatever order the
                    // list has.
                    topMostOffset = Util.getViewOffsetToChild(mCreditCardView, current, mTempRect);
                } else {
                    int offset = Util.getViewOffsetToChild(mCreditCardView, current, mTempRect);
                    if (offset < topMostOffset)
                      {
                        topMost = current;
                        topMostOffset = offset;
                    }
                }
            }
        }
        displayErrorMessages();
        if (topMost != null) {
            final View finalTopMost = topMost;
            // Posted to the handler so that scrolling and focusing happen after this call returns.
            // requestRectangleOnScreen asks the enclosing ScrollView to bring the view's own
            // rectangle into sight.
            mHandler.post(new Runnable() {
                public void run() {
                    finalTopMost.getDrawingRect(mTempRect);
                    finalTopMost.requestRectangleOnScreen(mTempRect);
                    finalTopMost.requestFocus();
                }
            });
        }
    }

    /**
     * Display a toast message indicating the TOS was not accepted.
     */
    private void displayTosErrorMessage() {
        Toast t = Toast.makeText(this, R.string.tos_not_accepted,
                Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Gates the save click. True when there is no TOS URL. Otherwise the checkbox decides. A TOS
     * supplied as text is handled by the dialog, whose decline button finishes the activity.
     */
    private boolean tosUrlAccepted() {
        boolean result = true;
        if (mTosUrl != null) {
            CheckBox tosCheckBox =
                    (CheckBox) findViewById(R.id.tos_checkbox);
            result = tosCheckBox.isChecked();
        }
        return result;
    }

    /**
     * Decides whether the request carries an explicit acceptance flag. Text-based TOS takes
     * precedence over the URL checkbox, and the result is false when neither exists.
     */
    private boolean tosExplicitlyAccepted() {
        boolean result = false;
        if (mTosText != null) {
            result = mTosAccepted;
        } else if (mTosUrl != null) {
            CheckBox tosCheckBox =
                    (CheckBox) findViewById(R.id.tos_checkbox);
            result = tosCheckBox.isChecked();
        }
        return result;
    }

    /**
     * Non-empty TOS text opens a dialog and hides the checkbox. A non-empty URL shows the checkbox
     * with a link. Otherwise the checkbox stays hidden. Runs from onStart and from showScreen.
     */
    protected void displayTOSWidget() {
        CheckBox tosCheckBox = (CheckBox) findViewById(R.id.tos_checkbox);
        int visibility = View.GONE;
        if (mTosText != null && mTosText.length() > 0) {
            displayCheckoutTosDialog();
        } else if (mTosUrl != null && mTosUrl.length() > 0) {
            tosCheckBox.setText(Html.fromHtml(String.format(
                    getString(R.string.tos_accept_link_template), mTosUrl)));
            tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            visibility = View.VISIBLE;
        }
        tosCheckBox.setVisibility(visibility);
    }

    /**
     * The dialog is not cancelable, so the user must press accept or decline. Decline cancels the
     * activity, so the form cannot be submitted without accepting.
     */
    private void displayCheckoutTosDialog() {
        View tosView = Util.inflateView(R.layout.tos, this);
        WebView tosTextBox = (WebView) tosView.findViewById(R.id.tos_checkout_text);
        tosTextBox.loadData(mTosText, "text/html", "utf-8");
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        mTosAccepted = true;
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        mTosAccepted = false;
                        displayTosErrorMessage();
                        AddCreditCardActivity.this.setResult(RESULT_CANCELED);
                        AddCreditCardActivity.this.finish();
                        break;
                    }
                }

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(Util.inflateView(R.layout.tos_title, this));
        builder.setView(tosView);
        builder.setPositiveButton(R.string.tos_dialog_accept_label, clickListener);
        builder.setNegativeButton(R.string.tos_dialog_decline_label, clickListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks if month/year represents a valid date that is now or later than now.
     * @return true if (month-year) is in the future
     */
    private boolean parseAndValidateExpirationDate(String expYear, String expMonth,
            List<InputField> invalidFields) {
        // Appends at most one offending field and returns false on the first failure. On success
        // it stores the month and four-digit year in the fields. Callers rely on invalidFields
        // rather than on the return value.
        int month = 0;
        try {
            month = Integer.valueOf(expMonth);
        } catch (NumberFormatException nfe) {
            invalidFields.add(InputField.CC_EXP_MONTH);
            return false;
        }
        // Range-checked before date parsing because the lenient parse below could roll a month
        // such as 13 into the next year instead of rejecting it.
        if (month < 1 || month > 12) {
            invalidFields.add(InputField.CC_EXP_MONTH);
            return false;
        }
        // With exactly two year digits, SimpleDateFormat places "yy" within 80 years before and 20
        // years after now. Longer input such as 2031 is taken literally.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
        ParsePosition pp = new ParsePosition(0);
        sdf.parse(expMonth + "/" + expYear, pp);
        // The month already passed, so a parse failure here is reported against the year.
        if (pp.getErrorIndex() >= 0) {
            invalidFields.add(InputField.CC_EXP_YEAR);
            return false;
        }
        Calendar c = sdf.getCalendar();
        // Calendar.MONTH and Time.month are both 0-based, which is why one is added to each before
        // comparing.
        int validMonth = c.get(Calendar.MONTH)+1;
        int validYear = c.get(Calendar.YEAR);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        if (validYear < now.year) {
            invalidFields.add(InputField.CC_EXP_YEAR);
            return false;
        }
        // Example: current month June (now.month 5, compared as 6) and an entry of 04 for this
        // year gives 4 < 6, so the month field is flagged.
        if ((validYear == now.year) && (validMonth < (now.month+1))) {
            invalidFields.add(InputField.CC_EXP_MONTH);
            return false;
        }
        // The two-digit window never reaches this far, so this mainly rejects a long literal year
        // typed into the year field.
        if (validYear > now.year+100) {
            invalidFields.add(InputField.CC_EXP_YEAR);
            return false;
        }
        mExpirationMonth = validMonth;		/* valid date */
        mExpirationYear = validYear;
        return true;
    }

    /**
     * Retrieves data from the user input widgets and creates a credit card
     * instrument from it.
     *
     * @return A CreditCard object populated from the user input or null if
     *         there were any errors with the input data. If there are input
     *         errors, the error status of any erroneous input fields will be
     *         set.
     */
    protected CreditCard getCreditCardFromInput() {
        List<InputField> invalidFields = new ArrayList<InputField>();

        EditText ccTextBox = (EditText) findViewById(R.id.credit_card_number);
        Spannable ccTextSpan = ccTextBox.getText();
        String ccNumber = Util.CreditCardNumberFilter.getNumbers(ccTextSpan);

        EditText cvcTextBox = (EditText) findViewById(R.id.credit_card_cvc);
        String cvc = cvcTextBox.getText().toString();

        String expYear = mExpirationYearEntry.getText().toString();
        String expMonth = mExpirationMonthEntry.getText().toString();
        // Zeroed so a failed parse cannot carry over the date from an earlier attempt.
        mExpirationMonth = 0;
        mExpirationYear = 0;
        parseAndValidateExpirationDate(expYear, expMonth, invalidFields);
        // On a valid date the fields are rewritten in canonical form. Example: month "7" and year
        // "2031" become "07" and "31".
        if (invalidFields.isEmpty()) {
            Time expiryTime = new Time();
            // Time.set takes the day, a 0-based month and the year, hence the minus one. The first
            // of the month is used only to format the two fields.
            expiryTime.set(1, mExpirationMonth-1, mExpirationYear);
            Date expiry = new Date(expiryTime.toMillis(true));
            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yy");
            mExpirationMonthEntry.setText(sdf.format(expiry));
            mExpirationYearEntry.setText(sdf2.format(expiry));
        }

        AddressData addressData = mAddressWidget.getAddressData();
        String streetAddress = addressData.getAddressLine1();
        Address billingAddress = new Address(addressData);

        EditText nameTextBox = (EditText) findViewById(R.id.person_name);
        final String name = nameTextBox.getText().toString();

        EditText phoneTextBox = (EditText) findViewById(R.id.phone_number);
        String phoneNumber = phoneTextBox.getText().toString();

        // The card is built before validation so that its own number and CVC checks can run.
        // Invalid input discards it below.
        CreditCard ccard = new CreditCard(ccNumber, mExpirationMonth,
                mExpirationYear, cvc, name, phoneNumber,
                billingAddress, true);

        // Address validation is done by the AddressWidget.
        AddressProblems problems = mAddressWidget.getAddressProblems();

        if (Util.isEmptyOrSpaces(streetAddress)) {
            invalidFields.add(InputField.ADDR_ADDRESS1);
        }
        if (problems.getProblem(AddressField.POSTAL_CODE) != null) {
            invalidFields.add(InputField.ADDR_POSTAL_CODE);
        }
        if (problems.getProblem(AddressField.LOCALITY) != null) {
            invalidFields.add(InputField.ADDR_CITY);
        }
        if (problems.getProblem(AddressField.ADMIN_AREA) != null) {
            invalidFields.add(InputField.ADDR_STATE);
        }

        if (Util.isEmptyOrSpaces(name)) {
            invalidFields.add(InputField.PERSON_NAME);
        }

        if (isPhoneNumberRequired() && Util.isEmptyOrSpaces(phoneNumber)) {
            invalidFields.add(InputField.ADDR_PHONE);
        }

        if (!ccard.isValidCreditCardNumber()) {
            invalidFields.add(InputField.CC_NUMBER);
        }

        if (!ccard.isValidCVC()) {
            invalidFields.add(InputField.CC_CVC);
        }

        // Any invalid field yields null and marks the offending views. The caller treats null as a
        // validation failure.
        if (!invalidFields.isEmpty()) {
            displayErrors(invalidFields);
            ccard = null;
        }

        return ccard;
    }

    /**
     * Returns true if a phone number is necessary.
     */
    protected boolean isPhoneNumberRequired() {
        // An overridable hook that is always true here, so an empty phone number is rejected.
        return true;
    }

    /**
     * Must run only after mCountries is set. showScreen is its only caller, and get(defaultIndex)
     * would throw on an empty list.
     */
    private void setupAddressWidget() {
        int defaultIndex = 0;
        String lineNumber = getVendingApplication().getLineNumber();
        if (!TextUtils.isEmpty(lineNumber)) {
            EditText phoneWidget = (EditText) findViewById(R.id.phone_number);

            // Prefills only an empty field so a number the user typed or that was restored is
            // kept.
            if (TextUtils.isEmpty(phoneWidget.getText())) {
                phoneWidget.setText(PhoneNumberUtils.formatNumber(lineNumber));
            }
        }

        Spinner countrySpinner = (Spinner) findViewById(R.id.billing_address_country);
        countrySpinner.setPrompt(getText(R.string.billing_select_country));
        ArrayAdapter<String> countryList = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);

        int i = 0;
        for (Country c : mCountries) {
            String name = c.getCountryName();
            String code = c.getCountryCode().toUpperCase();
            countryList.add(name);
            // Codes are upper-cased before comparison. If nothing matches mSelectedCountry,
            // defaultIndex stays 0 and the first country is used.
            if (code.equals(mSelectedCountry)) {
                defaultIndex = i;
            }
            i++;
        }
        countryList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryList);
        countrySpinner.setSelection(defaultIndex);
        mCountry = mCountries.get(defaultIndex);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Keeps mCountry and mSelectedCountry in step with the spinner and reloads the address
            // widget's fields and rules for the new country.
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mCountry = mCountries.get(position);
                mSelectedCountry = mCountry.getCountryCode().toUpperCase();

                mAddressWidget.updateWidgetOnCountryChange(mSelectedCountry);
            }

            public void onNothingSelected(AdapterView parent) {
                mCountry = mCountries.get(0);
                mSelectedCountry = mCountry.getCountryCode().toUpperCase();

                mAddressWidget.updateWidgetOnCountryChange(mSelectedCountry);
            }
        });
    }

    /**
     * This method adds a new billing instrument for the account. First, it
     * fetches the instrument data from the UI and sends an request containing
     * the new instrument's data.
     */
    private void addBillingInstrument() {
        // On invalid input, displayErrors has already marked the fields. On valid input, the state
        // moves to SAVING_CARD, which disables saving until onPostResponse restores START_STATE.
        // The request carries the shared checkout token, asset and transaction ID. The progress
        // dialog is hidden by onPostResponse or onPurchasePostError.
        CreditCard ccard = getCreditCardFromInput();
        if (ccard == null) {
            displayErrorMessages();
        } else {
            setState(State.SAVING_CARD);
            PurchasePostRequest request = new PurchasePostRequest(sCheckoutToken,
                    mAssetId, mTransactionId, ccard);
            if (tosExplicitlyAccepted()) {
                request.setTosAccepted(true);
            }
            // In-app purchases also send the package name, version and signature hash, and tag the
            // product type.
            if (mIsInAppPurchase) {
                request.setPackageParams(mPackageName, mVersionCode,
                        computeSignatureHash(mPackageName));
                request.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
            }
            mPurchasePostAction.queuePostRequest(request);
            displayDialog(mAccessor);
        }
    }

    /**
     * Request billing metadata and asset information for the given asset ID.
     * The response will prompt the user for credit card information.
     */
    private void requestBillingCountriesAndAsset() {
        // Does nothing once countries are known, so a restored activity does not refetch. In-app
        // purchases request the icon and product details. Other purchases request the asset after
        // clearing the adapter, so that asset 0 becomes the requested one.
        if (mCountries == null) {
            PurchaseMetadataRequest metadataRequest =
                    new PurchaseMetadataRequest();
            requestBillingCountries(metadataRequest);
            mPurchasePostAction.queueMetadataRequest(metadataRequest);
            if (mIsInAppPurchase) {
                mPurchasePostAction.queueIconRequest(mAssetId);
                PurchaseProductRequest request = new PurchaseProductRequest();
                request.setProductId(mAssetId);
                request.setPackageParams(mPackageName, mVersionCode,
                        computeSignatureHash(mPackageName));
                request.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
                mPurchasePostAction.queuePurchaseProductRequest(request);
            } else {
                AssetRequest assetRequest = new AssetRequest();
                assetRequest.setRetrieveExtendedInfo(false);
                assetRequest.addAssetId(mAssetId);
                mAssetAdapter.clearAllAssets();
                mPurchasePostAction.queueAssetRequest(assetRequest, mForwarder);
            }
            mPurchasePostAction.start(this, mForwarder);
        }
    }

    /**
     * An overridable hook that lets subclasses change which metadata the request asks for.
     */
    protected void requestBillingCountries(PurchaseMetadataRequest request) {
        request.requestBillingCountries(true);
    }

    @Override
    protected void onAuthTokenComplete(BaseActivity.AuthService service, String token) {
        // Late callbacks after destruction are dropped. The checkout token is stored in the static
        // sCheckoutToken, which addBillingInstrument reads.
        if (mDestroyed) {
            return;
        }

        super.onAuthTokenComplete(service, token, false);
        if (service == sCheckoutService) {
            sCheckoutToken = token;
        }

        boolean haveAll = haveAuthToken(BaseActivity.AuthService.ANDROID)
            && haveAuthToken(sCheckoutService)
            && sCheckoutToken != null;

        if (!haveAll) {
            return;
        }

        // START_STATE loads the form data, and RETRY_SAVE_AFTER_AUTH cancels any pending work and
        // resubmits the card. SAVING_CARD does nothing, because a post is already in flight.
        switch (mCurrentState) {
            case START_STATE:
                requestBillingCountriesAndAsset();
                break;
            case RETRY_SAVE_AFTER_AUTH:
                mPurchasePostAction.cancel();
                addBillingInstrument();
                mPurchasePostAction.start(this, mForwarder);
                break;
        }

    }

    /**
     * A null response returns without hiding the progress dialog.
     */
    public void onPostResponse(PurchasePostResponse response) {
        Log.d("%s", (response == null) ? "null" : response.getPurchaseResult());
        if (mDestroyed || response == null) {
            return;
        }

        hideDialog(mAccessor);
        PurchaseResult result = response.getPurchaseResult();
        switch (result) {
            case OK:
                handleSuccessfulPost(response);
                break;

            // Runs through the handler to return to START_STATE and mark the server-reported
            // fields. errorList is final so the runnable can capture it.
            case ERROR_BAD_CREDIT_CARD_INPUT:
                final List<InputField> errorList =
                        response.getPurchaseInfo().getErrorInputFields();
                mHandler.post(new Runnable() {
                        public void run() {
                            setState(State.START_STATE);
                            displayErrors(errorList);
                        }
                    });
                break;

            // Moves to RETRY_SAVE_AFTER_AUTH and invalidates the checkout token. When a new token
            // later reaches onAuthTokenComplete, the save is resubmitted.
            case ERROR_GAIA_AUTH:
                Log.w("Invalid checkout token");
                setState(State.RETRY_SAVE_AFTER_AUTH);
                invalidateAuthToken(sCheckoutService);
                break;

            // Any other result re-enables saving and shows a generic error alert.
            default:
                Log.e("unexpected error: " + result);
                setState(State.START_STATE);
                displayAlertMessage(getString(R.string.purchase_error_title),
                        getString(R.string.purchase_error_message), true);
                break;
        }
    }

    /**
     * Only the dialog is hidden. mCurrentState stays as it was, so after a failed save the button
     * remains disabled.
     */
    public void onPurchasePostError() {
        hideDialog(mAccessor);
    }

    private void handleSuccessfulPost(PurchasePostResponse response) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only icon images are used, and they are placed in the title bar's sub-icon view.
     */
    public void onImageLoaded(int position, Asset.AppImageUsage usage, int numRequiredRetries) {
        if (usage != Asset.AppImageUsage.ICON || mDestroyed) {
            return;
        }
        BitmapDrawable icon = mAssetAdapter.getBitmapAt(position, usage);
        ImageView iconView = (ImageView) mTitleBarView.findViewById(R.id.sub_icon_view);
        iconView.setImageDrawable(icon);
        iconView.invalidate();
    }

    /**
     * Shows the image from a loaded image response as the title bar icon.
     */
    public void onImageLoaded(GetImageResponse response, Asset.AppImageUsage usage) {
        Bitmap bitmap = response.getImage();
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        ((ImageView) mTitleBarView.findViewById(R.id.sub_icon_view)).setImageDrawable(icon);
    }

    /**
     * Reads the first asset in the adapter, which requestBillingCountriesAndAsset fills with only
     * the requested asset. With zero raters the rating is passed as -1.0f instead of the stored
     * value.
     */
    private void displayAssetSnippet() {
        if (mDestroyed) {
            return;
        }
        Asset asset = mAssetAdapter.getAsset(0);
        float assetRating = (asset.getNumRaters() > 0) ? (float)asset.getRating() : -1.0f;
        displayTitleBar(asset.getTitle(), asset.getOwnerName(),
                    assetRating, asset.getPrice());

        BitmapDrawable icon = mAssetAdapter.getBitmapAt(0, Asset.AppImageUsage.ICON);
        ImageView iconView = (ImageView) mTitleBarView.findViewById(R.id.sub_icon_view);
        iconView.setImageDrawable(icon);
    }

    public void onAssetLoaded() {
        displayAssetSnippet();
    }

    @Override
    public void onPurchaseProductResponse(PurchaseProductResponse response) {
        String productTitle = response.getTitle();
        String merchantField = response.getMerchantField();
        TextView productTitleView = (TextView) mTitleBarView.findViewById(R.id.sub_title_view);
        displayTitleBar(productTitle, merchantField, -1, null);
    }

    /**
     * A null response leaves the loading screen up.
     */
    public void onPurchaseMetadataResponse(PurchaseMetadataResponse purchaseMetadataResponse) {
        if (mDestroyed || purchaseMetadataResponse == null) {
            return;
        }
        mCountries = purchaseMetadataResponse.getBillingCountries();
        showScreen();
    }

    /**
     * Swaps the loading screen for the form and fills the spinner from mCountries. Called from
     * onCreate or after the metadata arrives.
     */
    private void showScreen() {
        mScrollView.setVisibility(View.VISIBLE);
        findViewById(R.id.loading_screen).setVisibility(View.GONE);
        setupAddressWidget();
        displayWidgets();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", mCurrentState.ordinal());
        outState.putString("assetid", mAssetId);
        outState.putString("selected_country", mSelectedCountry);
        // Countries are saved only when non-empty. Otherwise mCountries stays null after restore,
        // and the list is requested again.
        if (mCountries != null && mCountries.size() != 0) {
            outState.putParcelableArrayList("countries",
                    mCountries);
        }
        outState.putString("tos_text", mTosText);
        outState.putString("tos_url", mTosUrl);
        outState.putBoolean("tos_accepted", mTosAccepted);

        // The address widget saves and restores its own field values.
        mAddressWidget.saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart, so the address widget's restored values are applied
        // after the form has been set up.
        super.onRestoreInstanceState(savedInstanceState);
        mAddressWidget.restoreInstanceState(savedInstanceState);
    }
}
