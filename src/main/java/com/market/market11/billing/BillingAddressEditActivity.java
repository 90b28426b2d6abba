/*
 * Shows a billing address editor as an AlertDialog over a window shrunk to one pixel, so the
 * dialog carries all of the content. When the activity starts, createViewOnStart builds and shows
 * the dialog and fills the name, the phone number and an AddressWidget from intent extras. It also
 * replays any error codes that were passed in. Save checks the input into mErrorList. With no
 * errors it either posts the account through the subclass's addAccount, when the "save_address"
 * extra is set, or returns the edited fields as result extras. With errors it marks each bad
 * field, then scrolls to and focuses the topmost one.
 */
package com.market.market11.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.i18n.addressinput.AddressData;
import com.android.i18n.addressinput.AddressField;
import com.android.i18n.addressinput.AddressWidget;
import com.android.i18n.addressinput.FormOptions;
import com.market.market11.R;
import com.market.market11.model.InputField;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Activity containing the logic for the billing address edit dialog.
 *
 * This allows for the phone number and name to be edited.
 */
abstract class BillingAddressEditActivity extends BaseBilling
        implements DialogInterface.OnKeyListener, View.OnClickListener {

    /** Rectangle used to compute the offset for which a field with errors is located. */
    private Rect mTempRect;

    /** The {@link AddressWidget} used for editing address. */
    protected AddressWidget mAddressWidget;

    /** The text view used for editing phone number. */
    protected TextView mPhoneNumberView;

    /** The edit text field used for editing phone number */
    protected EditText mPhoneNumberEditView;

    /** The save button. */
    private Button mSaveButton;

    /** The cancel button. */
    private Button mCancelButton;

    /** If this set to {@code true} then the address should be added to the database. */
    private boolean mSaveAddress;

    /** The transaction to which this billing information is to be assigned. */
    private String mTransactionId;

    /** A {@link List} of {@link InputField} instances that had an error. */
    private List<InputField> mErrorList;

    /** Flag for if an error message should be displayed. */
    private boolean mErrors;

    /** Theme used to style the {@link AddressWidget}. */
    private ContextThemeWrapper mLightTheme;

    /** The {@link Dialog} used to show the contents of this activity. */
    private Dialog mDialog;

    /** The {@link ViewGroup} which contains the Phone Number, Address, etc fields and errors. */
    private ViewGroup mEditSection;

    /**
     * Default constructor. Sets up the error list and the rectangle used to determine error
     * location.
     */
    BillingAddressEditActivity() {
        mErrorList = new ArrayList<InputField>();
        mTempRect = new Rect();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This themed context is used both to inflate the dialog layout and to build the
        // AddressWidget, so both get Theme_Light styling.
        mLightTheme = new ContextThemeWrapper(this, android.R.style.Theme_Light);

        // Shrink the root window to be as small as we can.
        Window w = getWindow();
        WindowManager.LayoutParams params = w.getAttributes();
        // The dialog is its own window, so shrinking the host window leaves only the dialog
        // visible.
        params.width = 1;
        params.height = 1;
        w.setAttributes(params);

        Intent intent = getIntent();
        mSaveAddress = intent.getBooleanExtra("save_address", false);
        // Saving needs the transaction id and the asset id for addAccount; without an asset id the
        // caller gets RESULT_CANCELED.
        if (mSaveAddress) {
            mTransactionId = intent.getStringExtra("transaction_id");
            if (mAssetId == null) {
                Log.w("asset id is null");
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startSetupActionChain(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A new dialog is built on every start by initDialogViews, so the one shown here must be
        // dismissed when the activity stops.
        mDialog.dismiss();
    }

    @Override
    protected View createViewOnStart() {
        initDialogViews();

        Intent intent = getIntent();
        setupViewFromIntent(intent);

        // The view with id all inside the dialog becomes the activity's root view.
        return mDialog.findViewById(R.id.all);
    }

    /** Initializes the views/widgets for the dialog. */
    private void initDialogViews() {
        mDialog = makeDialog();
        // The dialog is shown before the lookups below, because its content view is installed when
        // it is first shown.
        mDialog.show();

        ViewGroup editSection = (ViewGroup) mDialog.findViewById(R.id.edit_section);
        // The container takes focus, even in touch mode, so no text field holds the focus when the
        // dialog opens.
        editSection.setFocusableInTouchMode(true);
        editSection.requestFocus();
        mEditSection = editSection;

        mPhoneNumberView = (TextView) editSection.findViewById(R.id.phone_number);
        mPhoneNumberEditView = (EditText) editSection.findViewById(R.id.phone_number_edit);
        // mNameView is a field of the base class; it is filled here from the dialog layout.
        mNameView = (EditText) editSection.findViewById(R.id.name);

        mSaveButton = (Button) mDialog.findViewById(R.id.save_btn);
        mCancelButton = (Button) mDialog.findViewById(R.id.cancel_btn);

        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * Creates the Dialog.
     *
     * @return the {@link Dialog} object.
     */
    private Dialog makeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(mLightTheme, R.layout.dialog, null);
        builder.setView(v);
        String title = getString(R.string.billing_info_title);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        // Key events in the dialog go to onKey, which handles the back key.
        builder.setOnKeyListener(this);

        return builder.create();
    }

    @Override
    protected void onAuthTokenComplete(AuthService authService, String authToken) {
        // Callbacks that arrive after the activity is destroyed are ignored.
        if (mDestroyed) {
            return;
        }
        super.onAuthTokenComplete(authService, authToken, false);

        // Only the checkout service's token is kept, in the static sCheckoutToken that later post
        // requests read.
        if (authService == sCheckoutService) {
            sCheckoutToken = authToken;
        }

        // If a save was already under way, it is resumed now that a token is available.
        if (mCurrentState == State.SAVING_ADDRESS) {
            addAccount(mAssetId, mTransactionId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            String phoneNumberToCheck;
            // Only one of the two phone views is visible: the fixed text when the intent supplied
            // a number, otherwise the editable field. The visible one holds the number.
            if (mPhoneNumberView.getVisibility() == View.VISIBLE) {
                phoneNumberToCheck = mPhoneNumberView.getText().toString();
            } else {
                phoneNumberToCheck = mPhoneNumberEditView.getText().toString();
            }

            // Name, phone and the widget's address problems are checked, and any bad fields are
            // collected in mErrorList. An empty list means the input is valid.
            checkBillingInformation(mNameView.getText().toString(),
                    phoneNumberToCheck, mAddressWidget.getAddressProblems(), mErrorList);
            if (mErrorList.isEmpty()) {
                // In the save-address mode the account is posted to the server. Otherwise the
                // fields go back to the caller with RESULT_OK.
                if (mSaveAddress) {
                    addAccount(mAssetId, mTransactionId);
                } else {
                    Intent intent = new Intent();
                    setReturnValues(intent);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                displayErrors(mErrorList);
            }
        } else if (v == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Clicks on any other view go to the base class.
            super.onClick(v);
        }
    }

    /**
     * Displays an error {@link Toast} if errors exist. Sub-classes can override this method and
     * call getErrorToastMessageId to get the message to display in the {@link Toast}.
     */
    protected void displayErrorMessages() {
        // mErrors is set only by displayError. Postal code and state errors use the widget's own
        // messages, so if they are the only errors, no toast appears.
        if (mErrors) {
            Toast toast = Toast.makeText(this, getErrorToastMessageId(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /** Returns the error message id that is shown in a {@link Toast}. */
    protected int getErrorToastMessageId() {
        return R.string.problems_with_billing_information;
    }

    /** Displays an error. */
    private void displayError(TextView errorView, int resourceTextId) {
        mErrors = true;
        errorView.setError(getString(resourceTextId));
    }

    /** Displays all errors. */
    private void displayErrors(List<InputField> fields) {
        // The loop tracks the error view with the smallest offset from the top of mEditSection.
        // For example, a name at offset 40 wins over a phone field at offset 120.
        View topMostView = null;
        int topMostTop = 0;

        for (InputField field : fields) {
            View errorView = null;
            switch (field) {
                case ADDR_WHOLE_ADDRESS:
                case ADDR_ADDRESS1:
                case ADDR_COUNTRY_CODE:
                    errorView = mAddressWidget.getViewForField(AddressField.ADDRESS_LINE_1);
                    if (errorView != null) {
                        displayError((TextView) errorView, R.string.problems_with_address_address1);
                    }
                    break;
                case ADDR_ADDRESS2:
                    errorView = mAddressWidget.getViewForField(AddressField.ADDRESS_LINE_2);
                    if (errorView != null) {
                        displayError((TextView) errorView, R.string.problems_with_address_address1);
                    }
                    break;
                case ADDR_CITY:
                    errorView = mAddressWidget.getViewForField(AddressField.LOCALITY);
                    // The city is marked only when the widget renders it as an EditText. A
                    // non-null view of another type still counts toward finding the topmost view.
                    if (errorView != null && (errorView instanceof EditText)) {
                        displayError((TextView) errorView, R.string.problems_with_address_city);
                    }
                    break;
                case PERSON_NAME:
                    errorView = mNameView;
                    displayError((TextView) errorView, R.string.problems_with_name);
                    break;
                case ADDR_POSTAL_CODE:
                    errorView = mAddressWidget.getViewForField(AddressField.POSTAL_CODE);
                    if (errorView != null) {
                        // The widget shows its own message for this field and does not set
                        // mErrors.
                        mAddressWidget.displayErrorMessageForInvalidEntryIn(
                                AddressField.POSTAL_CODE);
                    }
                    break;
                case ADDR_STATE:
                    errorView = mAddressWidget.getViewForField(AddressField.ADMIN_AREA);
                    if (errorView != null && (errorView instanceof EditText)) {
                        mAddressWidget.displayErrorMessageForInvalidEntryIn(
                                AddressField.ADMIN_AREA);
                    }
                    break;
                case ADDR_PHONE:
                    if (mPhoneNumberView.getVisibility() == View.VISIBLE) {
                        errorView = mPhoneNumberView;
                    } else {
                        errorView = mPhoneNumberEditView;
                    }
                    displayError((TextView) errorView, R.string.problems_with_phone_number);
                    break;
                default:
                    // Field kinds not handled here are skipped, so they take no part in finding
                    // the topmost view.
                    continue;
            }
            // A null view from the first handled field leaves topMostView null, so the next field
            // with a view takes its place.
            if (topMostView == null) {
                topMostView = errorView;
                topMostTop = Util.getViewOffsetToChild(mEditSection, errorView, mTempRect);
            } else if (errorView != null) {
                int offset = Util.getViewOffsetToChild(mEditSection, errorView, mTempRect);
                if (offset < topMostTop) {
                    topMostTop = offset;
                    topMostView = errorView;
                }
            }
        }

        displayErrorMessages();
        if (topMostView != null) {
            final View finalTopMostView = topMostView;
            // The scroll and focus are posted to mHandler, so they run on a later message rather
            // than inside this loop.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The drawing rectangle is in the view's own coordinates.
                    // requestRectangleOnScreen asks the view's parents to scroll it into sight.
                    finalTopMostView.getDrawingRect(mTempRect);
                    finalTopMostView.requestRectangleOnScreen(mTempRect);
                    finalTopMostView.requestFocus();
                }
            });
        }
    }

    /**
     * Sets up the views from the billing information in the supplied intent.
     *
     * @param intent The intent with which the activity is started.
     */
    protected void setupViewFromIntent(Intent intent) {
        String name = intent.getStringExtra("billing_name");
        String phoneNumber = intent.getStringExtra("billing_phone_number");

        String addressLine1 = intent.getStringExtra("billing_address_line1");
        String addressLine2 = intent.getStringExtra("billing_address_line2");

        String city = intent.getStringExtra("billing_address_city");
        String state = intent.getStringExtra("billing_address_state");
        String zip = intent.getStringExtra("billing_address_zip_code");
        String country = intent.getStringExtra("billing_address_country");

        // Both phone views get the number, so whichever one is made visible below shows it.
        mPhoneNumberView.setText(phoneNumber);
        mPhoneNumberEditView.setText(phoneNumber);
        mNameView.setText(name);
        // A phone number that is missing or only spaces shows the editable field; any other number
        // is shown as fixed text.
        if (Util.isEmptyOrSpaces(phoneNumber)) {
            mPhoneNumberView.setVisibility(View.GONE);
            mPhoneNumberEditView.setVisibility(View.VISIBLE);
        } else {
            mPhoneNumberView.setVisibility(View.VISIBLE);
            mPhoneNumberEditView.setVisibility(View.GONE);
        }

        AddressData addressData = new AddressData.Builder()
            .setAddressLine1(addressLine1)
            .setAddressLine2(addressLine2)
            .setLocality(city)
            .setAdminArea(state)
            .setPostalCode(zip)
            .setCountry(country)
            .build();

        ViewGroup addressInfoViewGroup = (ViewGroup) mDialog.findViewById(R.id.address_info);
        // Hidden fields are not rendered, but the country still travels in addressData and is read
        // back in setReturnValues.
        FormOptions formOptions = new FormOptions.Builder()
            .hide(AddressField.COUNTRY)
            .hide(AddressField.RECIPIENT)
            .hide(AddressField.ORGANIZATION)
            .hide(AddressField.DEPENDENT_LOCALITY)
            .hide(AddressField.SORTING_CODE)
            .build();
        mAddressWidget = new AddressWidget(mLightTheme, addressInfoViewGroup,
                formOptions, new AddressMetadataCacheManager(), addressData);

        // Error codes from the intent are turned into InputField values with fromProtoInputField,
        // then marked on the next message of mHandler.
        ArrayList<Integer> errors = intent.getIntegerArrayListExtra("billing_errors");
        if (errors != null) {
            final ArrayList<InputField> errorList = new ArrayList<InputField>();
            for (int val : errors) {
                errorList.add(InputField.fromProtoInputField(val));
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayErrors(errorList);
                }
            });
        }
    }

    /** Sets the return value for the result intent. */
    private void setReturnValues(Intent intent) {
        // The result extras use the same keys that setupViewFromIntent reads, so a caller can pass
        // them back unchanged to reopen the editor.
        AddressData addressData = mAddressWidget.getAddressData();
        String name = mNameView.getText().toString();
        String addressLine1 = addressData.getAddressLine1();
        String addressLine2 = addressData.getAddressLine2();
        String city = addressData.getLocality();
        String state = addressData.getAdministrativeArea();
        String zip = addressData.getPostalCode();
        String country = addressData.getPostalCountry();
        String phone;
        // The phone number is read from the visible view, the same choice onClick makes.
        if (mPhoneNumberView.getVisibility() == View.VISIBLE) {
            phone = mPhoneNumberView.getText().toString();
        } else {
            phone = mPhoneNumberEditView.getText().toString();
        }

        intent.putExtra("billing_name", name);
        intent.putExtra("billing_address_line1", addressLine1);
        intent.putExtra("billing_address_line2", addressLine2);
        intent.putExtra("billing_address_city", city);
        intent.putExtra("billing_address_state", state);
        intent.putExtra("billing_address_zip_code", zip);
        intent.putExtra("billing_phone_number", phone);
        intent.putExtra("billing_address_country", country);
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState state) {
    }

    @Override
    protected void handleBadBillingAddress(List<InputField> fields) {
        // Bad-address fields reported after a post are marked the same way as local check
        // failures.
        displayErrors(fields);
    }

    @Override
    public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Both the down and the up events of the back key are consumed. The activity
                // finishes on the up event only, without setting a result, so the caller gets the
                // default RESULT_CANCELED.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mAddressWidget exists only after setupViewFromIntent has run during start.
        mAddressWidget.saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore runs after onStart, so the widget has already been rebuilt from the intent by
        // then and the saved state overwrites it.
        mAddressWidget.restoreInstanceState(savedInstanceState);
    }
}
