/*
 * Runs the carrier-billing step of a purchase: it shows a carrier terms page, a billing address
 * block, or both, inside an AlertDialog, chosen by the "show_tos" and "show_address" extras.
 * onStart hands a TOS load action to the setup chain, and onAuthTokenComplete starts it once all
 * auth tokens are present. Accepting branches on the carrier API version: version 1 or below
 * validates the full address, and version 2 relies on provisioning data that may be fetched on a
 * background thread and handed back through a Handler. Address edits go through a separate edit
 * activity (request code 504), and the returned intent is kept across recreation. addAccount
 * builds a CarrierBillingInstrument and posts it, and the base class then calls
 * handleGoodBillingAddress or handleBadBillingAddress.
 */
package com.market.market11.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.i18n.addressinput.AddressData;
import com.android.i18n.addressinput.AddressWidget;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.ServiceLocator;
import com.market.market11.api.BillingDatabase;
import com.market.market11.api.BillingParametersService;
import com.market.market11.api.CarrierService;
import com.market.market11.model.CarrierBillingInstrument;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.InputField;
import com.market.market11.model.LocalBillingData;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchasePostRequest;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a carrier TOS page from a WebView and a billing address form.
 */
public class CarrierTosAndAddressActivity extends BaseBilling
    implements DialogInterface.OnKeyListener, View.OnClickListener {

  private CarrierService mCarrierService;
  private Dialog mDialog;
  private CarrierTosWebViewClient mTosWebViewclient;
  /**
   * Read from "billing_phone_number". It is forwarded to the edit activity, shown only for full
   * addresses, and sent as the instrument's subscriber identifier.
   */
  private String mPhoneNumber;
  /**
   * Defaults to 0 when the extra is missing, so such intents take the version-1-or-below path
   * everywhere.
   */
  private int mApiVersion;
  protected LocalBillingData mLocalBillingData;
  private Boolean mShowTos;
  private Boolean mShowAddress;
  private String mTransactionId;
  /**
   * Reloaded from mLocalBillingData on every click, and replaced by the result of
   * fetchProvisioning when that finishes.
   */
  protected CarrierProvisioningResponse mProvisioningData;
  protected CarrierBillingInstrument mCarrierInstrument;
  private CarrierTosLoadAction mCarrierTosLoadAction;
  private TextView mPhoneNumberView;
  private TextView mAddressView;
  private ImageButton mEditButton;
  private String mAddressSnippet;
  /**
   * Built by fillFullAddress (every field) or fillSnippetAddress (country only). It stays null if
   * no address was ever filled, and createCarrierBillingInstrument then leaves the address fields
   * unset.
   */
  private AddressData mAddressData;

  /**
   * The last RESULT_OK intent from the edit activity. It is saved in instance state so a recreated
   * dialog shows the edited address rather than the launch intent's.
   */
  private Intent mEditedAddress;
  protected BillingDatabase mBillingDatabase;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    mBillingDatabase = ServiceLocator.getBillingDatabase();
    mLocalBillingData = mBillingDatabase.getLocalBillingData();
    BillingParametersService billingParametersService = new BillingParametersService();
    mCarrierService = new CarrierService(ServiceLocator.getRadioHttpClient(),
        billingParametersService.getBillingParameter(this));

    Window window = getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // Shrinks the activity's own window to 1x1 pixels, since all visible UI lives in mDialog.
    layoutParams.width = 1;
    layoutParams.height = 1;
    window.setAttributes(layoutParams);

    Intent intent = getIntent();

    mShowAddress = intent.getBooleanExtra("show_address", false);

    if (mShowAddress) {
      mTransactionId = intent.getStringExtra("transaction_id");

      // Make sure we have a valid assetId.
      if (mAssetId == null) {
        // finish() does not end onCreate, so the lines below still run before the activity goes
        // away.
        Log.w("asset id is null");
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    }

    mShowTos = intent.getBooleanExtra("show_tos", false);
    if (icicle != null) {
      // Restores the edited address so initDialogViews can prefer it over getIntent().
      mEditedAddress = (Intent) icicle.getParcelable("edited_address");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A fresh TOS load action is made on each start because onStop throws away the dialog whose
    // WebView it loads into.
    mCarrierTosLoadAction = new CarrierTosLoadAction(this);
    setAutoStartAction(mCarrierTosLoadAction);
    startSetupActionChain(false);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The dialog is rebuilt by initDialogViews when the view is created again on the next start,
    // so it is dropped here.
    mDialog.dismiss();
    mDialog = null;
  }

  @Override
  protected View createViewOnStart() {
    initDialogViews();
    // Returns the root view inside the dialog, not a view of the activity window.
    return mDialog.findViewById(R.id.carrier_tos_and_address_input);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mEditedAddress != null) {
      outState.putParcelable("edited_address", mEditedAddress);
    }
  }

  private void initDialogViews() {
    String carrierName = mLocalBillingData.getCarrierName();
    mDialog = makeDialog(carrierName);
    mDialog.show();

    Button acceptButton = ((Button) mDialog.findViewById(R.id.carrier_tos_accept));
    acceptButton.setOnClickListener(this);
    // Accept stays disabled until the WebView client sees the page finish without an error, or
    // until setupViewFromIntent enables it because no TOS is shown.
    acceptButton.setEnabled(false);

    Button declineButton = (Button) mDialog.findViewById(R.id.carrier_tos_decline);
    declineButton.setOnClickListener(this);

    WebView webView = ((WebView) mDialog.findViewById(R.id.carrier_tos_web_view));
    // The client is made through an overridable package-private factory, and it gets the progress
    // spinner, the button row and the accept button so it can switch them when loading ends.
    mTosWebViewclient = getCarrierTosWebViewClient(
        mDialog.findViewById(R.id.carrier_tos_progress),
        mDialog.findViewById(R.id.carrier_tos_buttons_container),
        acceptButton);
    webView.setWebViewClient(mTosWebViewclient);
    webView.getSettings().setSupportZoom(false);

    mEditButton = (ImageButton) mDialog.findViewById(R.id.carrier_edit_button);
    mEditButton.setOnClickListener(this);
    View carrierAddressInput = mDialog.findViewById(R.id.carrier_address_input);
    mAddressView = (TextView) carrierAddressInput.findViewById(R.id.carrier_address);
    mPhoneNumberView = (TextView) carrierAddressInput.findViewById(R.id.carrier_phone_number);
    // An edit made before a recreation wins over the original launch extras.
    if (mEditedAddress != null) {
      setupViewFromIntent(mEditedAddress);
    } else {
      setupViewFromIntent(getIntent());
    }
  }

  /*
   * Create Dialog, inflating the UI views from wallet_checkout_carrier_tos_and_address.xml
   */
  private Dialog makeDialog(String carrierName) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Inflates with a Theme_Light wrapper, so the dialog content uses the light theme whatever the
    // activity's theme is.
    View v = View.inflate(new ContextThemeWrapper(this, android.R.style.Theme_Light),
        R.layout.wallet_checkout_carrier_tos_and_address, null);

    builder.setView(v);
    String title = getString(R.string.tos_and_address_carrier_tos_title, carrierName);
    builder.setTitle(title);
    builder.setInverseBackgroundForced(true);

    // Routes key events, in practice the back key, to onKey.
    builder.setOnKeyListener(this);
    return builder.create();
  }

  @Override
  protected void onAuthTokenComplete(AuthService service, String token) {
    // Callbacks that arrive after the activity is destroyed are ignored.
    if (!mDestroyed) {
      super.onAuthTokenComplete(service, token, false);
      if (service == sCheckoutService) {
        sCheckoutToken = token;
      }
      // Work starts only when the Android token and the checkout service token are both held and
      // the static checkout token has been stored.
      boolean haveAllTokens =
          haveAuthToken(AuthService.ANDROID) && haveAuthToken(sCheckoutService)
              && (sCheckoutToken != null);
      if (haveAllTokens) {
        // If an address save was already under way, addAccount runs again with the new tokens.
        // Otherwise, when TOS is shown, the page load starts.
        if (mCurrentState == State.SAVING_ADDRESS) {
          addAccount(mAssetId, mTransactionId);
        } else if (mShowTos) {
          // Start loading the TOS url.
          mCarrierTosLoadAction.start();
        }
      }
    }
  }

  /**
   * Makes Address views visible.
   */
  private void showAddressSection() {
    changeAddressSectionVisibility(View.VISIBLE);
  }

  /**
   * Makes Address views gone.
   */
  private void hideAddressSection() {
    changeAddressSectionVisibility(View.GONE);
  }

  /**
   * Switches all six address views together, the edit button and edit text included, so the
   * section never shows half.
   */
  private void changeAddressSectionVisibility(int visibility) {
    View carrierAddressInput = mDialog.findViewById(R.id.carrier_address_input);
    carrierAddressInput.findViewById(R.id.carrier_address_title).setVisibility(visibility);
    carrierAddressInput.findViewById(R.id.carrier_edit_button).setVisibility(visibility);
    carrierAddressInput.findViewById(R.id.carrier_address_divider).setVisibility(visibility);
    carrierAddressInput.findViewById(R.id.carrier_address).setVisibility(visibility);
    carrierAddressInput.findViewById(R.id.carrier_phone_number).setVisibility(visibility);
    carrierAddressInput.findViewById(R.id.carrier_edit_text).setVisibility(visibility);
  }

  /**
   * Makes TOS section visible.
   */
  private void showTosSection() {
    changeTosSectionVisibility(View.VISIBLE);
  }

  /**
   * Makes TOS section invisible.
   */
  private void hideTosSection() {
    changeTosSectionVisibility(View.GONE);
  }

  private void changeTosSectionVisibility(int visibility) {
    // Only the WebView is switched here. The button row and spinner are managed by the web client
    // and setupViewFromIntent.
    View carrierAddressInput = mDialog.findViewById(R.id.carrier_address_input);
    carrierAddressInput.findViewById(R.id.carrier_tos_web_view).setVisibility(visibility);
  }

  /**
   * Retrieve billing parameters from the given intent and setup local data
   * accordingly.
   */
  private void setupViewFromIntent(Intent intent) {
    // Runs both at dialog setup and after an edit returns, so the version and phone number follow
    // whichever intent is newest.
    mApiVersion = intent.getIntExtra("carrier_billing_api_version", 0);
    mPhoneNumber = intent.getStringExtra("billing_phone_number");

    // Handle divider between TOS and address visibility
    View carrierAddressInput = mDialog.findViewById(R.id.carrier_address_input);
    // The divider only makes sense between two visible sections.
    if (mShowTos && mShowAddress) {
      carrierAddressInput.findViewById(R.id.carrier_tos_address_divider).setVisibility(View.VISIBLE);
    } else {
      carrierAddressInput.findViewById(R.id.carrier_tos_address_divider).setVisibility(View.GONE);
    }

    // Hide/Show TOS Section as appropriate.
    if (mShowTos) {
      showTosSection();
    } else {
      // With no page to load, onPageFinished never fires. The buttons are revealed, Accept is
      // enabled and the spinner is hidden here instead.
      hideTosSection();
      mDialog.findViewById(R.id.carrier_tos_buttons_container).setVisibility(View.VISIBLE);
      ((Button) mDialog.findViewById(R.id.carrier_tos_accept)).setEnabled(true);
      mDialog.findViewById(R.id.carrier_tos_progress).setVisibility(View.GONE);
    }

    // The address section has to be filled (or hidden) always, since it can come updated from the
    // Edit activity.
    if (mShowAddress) {
      showAddressSection();
      String carrierName = mLocalBillingData.getCarrierName();
      // Version 1 or below (0 included) shows a full formatted address, and version 2 shows the
      // provisioning snippet. Any other version leaves the address text and mAddressData as they
      // were.
      if (mApiVersion <= 1) {
        String name = intent.getStringExtra("billing_name");
        String line1 = intent.getStringExtra("billing_address_line1");
        String line2 = intent.getStringExtra("billing_address_line2");
        String city = intent.getStringExtra("billing_address_city");
        String state = intent.getStringExtra("billing_address_state");
        String zipCode = intent.getStringExtra("billing_address_zip_code");
        String country = intent.getStringExtra("billing_address_country");
        fillFullAddress(name, line1, line2, city, state, zipCode, country, carrierName);
      } else if (mApiVersion == 2) {
        String addressSnippet =
            intent.getStringExtra("billing_address_snippet");
        String country = intent.getStringExtra("billing_address_country");
        fillSnippetAddress(addressSnippet, country, carrierName);
      }
    } else {
      hideAddressSection();
    }
  }

  /**
   * Fills the required address fields when we have a snippet from the provisioning.
   */
  private void fillSnippetAddress(String addressSnippet, String country, String carrierName) {
    String addressTitle = getString(R.string.dialog_carrier_address_title_snippet,
        carrierName);
    TextView carrierAddressTitle = (TextView) mDialog.findViewById(R.id.carrier_address_title);
    carrierAddressTitle.setText(addressTitle);
    // Only the country is known in snippet mode. Name and street fields stay empty in mAddressData
    // and so in any instrument built from it.
    mAddressData = new AddressData.Builder().setCountry(country).build();
    mAddressSnippet = addressSnippet;
    mAddressView.setText(mAddressSnippet);
    // The add edit button
    TextView editButton = (TextView) mDialog.findViewById(R.id.carrier_edit_text);
    // The edit text is shown here but hidden for full addresses, inviting the user to replace the
    // snippet.
    editButton.setVisibility(View.VISIBLE);
    // The phone number is not needed for snippet address.
    mPhoneNumberView.setVisibility(View.GONE);

  }

  /**
   * Fills out the view fields with old format address parameters.
   */
  private void fillFullAddress(String name, String line1, String line2, String city, String state,
      String zipCode, String country, String carrierName) {
    String addressTitle = getString(R.string.dialog_carrier_address_title_full,
        carrierName);
    TextView carrierAddressTitle = (TextView) mDialog.findViewById(R.id.carrier_address_title);
    carrierAddressTitle.setText(addressTitle);
    // Maps the legacy extras onto AddressData fields: name to recipient, city to locality, state
    // to admin area and zip code to postal code.
    mAddressData = new AddressData.Builder()
        .setRecipient(name)
        .setAddressLine1(line1)
        .setAddressLine2(line2)
        .setLocality(city)
        .setAdminArea(state)
        .setPostalCode(zipCode)
        .setCountry(country)
        .build();

    // Checking if there is any address information available, otherwise hiding the view.
    if (TextUtils.isEmpty(name) && TextUtils.isEmpty(line1) && TextUtils.isEmpty(line2)
        && TextUtils.isEmpty(city) && TextUtils.isEmpty(state) && TextUtils.isEmpty(zipCode)) {
      // The emptiness check ignores country, so an intent carrying only a country still hides the
      // address text.
      mAddressView.setVisibility(View.GONE);
    } else {
      mAddressView.setVisibility(View.VISIBLE);
      // AddressWidget gives the envelope lines for the address, and they are joined with newlines
      // into one multi-line label.
      List<String> formattedAddress = AddressWidget.getFullEnvelopeAddress(mAddressData,
          getContext());
      mAddressView.setText(TextUtils.join("\n", formattedAddress));
    }
    // The phone number
    if (!TextUtils.isEmpty(mPhoneNumber)) {
      // The phone number row appears only when a non-empty number was supplied.
      mPhoneNumberView.setVisibility(View.VISIBLE);
      mPhoneNumberView.setText(mPhoneNumber);
    } else {
      mPhoneNumberView.setVisibility(View.GONE);
    }
    // The add edit button
    TextView editButton = (TextView) mDialog.findViewById(R.id.carrier_edit_text);
    editButton.setVisibility(View.GONE);
  }

  private String getCarrierTosUrl() {
    return mLocalBillingData.getTosUrl();
  }

  private String getCarrierTosVersion() {
    return mLocalBillingData.getTosVersion();
  }

  /**
   * Finished calling {@link CarrierService#getProvisioning(String)}, now we
   * need to process the results. If required data is missing, we can't continue, so
   * display an alert and finish the activity.
   */
  private void finishGetProvisioning(CarrierProvisioningResponse result) {
    // Display alert if we couldn't get provisioning data from carrier server.
    if (result == null) {
      // A null result means the fetch threw an IOException, or the service returned nothing, and
      // the flow cannot go on.
      displayErrorAlertAndFinish();
      return;
    }
    mProvisioningData = result;

    // Make sure all the pieces of information we need are available.
    if (mProvisioningData.getEncryptedSubscriberInfo() != null) {

      // Encrypted subscriber info is present. With both sections shown, the account is posted.
      // Otherwise the snippet and country go back to the caller, who can show them later.
      if (mShowAddress && mShowTos) {
        addAccount(mAssetId, mTransactionId);
      } else {
      Intent displaySnippetData = new Intent();
      displaySnippetData.putExtra("carrier_billing_api_version", mApiVersion);
      // We prefer to store it individually instead of a CarrierBillingInstrument object because we
      // only need 2 of its fields.
      displaySnippetData.putExtra("billing_address_snippet",
          mProvisioningData.getAddressSnippet());
      displaySnippetData.putExtra("billing_address_country",
          mProvisioningData.getCountry());
      setResult(Activity.RESULT_OK, displaySnippetData);
      finish();
    }
    } else if (mShowAddress) {
      // We wanted a snippet address and we got non. Something went wrong.
      displayErrorAlertAndFinish();
    } else {
      // No subscriber info: fall back to asking the user for the address.
      mShowTos = false;
      // With no subscriber info and no address requested, the flow turns into an address-only one.
      // The edit activity's result then fills the address section.
      mShowAddress = true;
      startCarrierBillingEditActivity(null);
    }
  }

  /**
   * <b>APIv2 only.</b>
   * Try to fetch encrypted subscriber info by making a second call
   * to {@link CarrierService#getProvisioning(String)}.
   */
  private void fetchProvisioning() {
    // Made on the calling UI thread, so the Runnable posted from the worker runs
    // finishGetProvisioning back on that thread, where touching views is allowed.
    final Handler carrierServiceHandler = new Handler();
    Thread getProvisioningThread = new Thread("GetProvisioningThread") {
      @Override
      public void run() {
        CarrierProvisioningResponse result = null;
        try {
          // The result is stored only if the call returns. An IOException leaves result null,
          // which finishGetProvisioning turns into an error alert.
          result = mCarrierService.getProvisioning(getCarrierTosVersion());
          mBillingDatabase.setProvisioning(result, null);
        } catch (IOException e) {
          Log.w("Unable to make second getProvisioning() call " +
          		"in order to fetch encrypted subscriber info.");
        }

        final CarrierProvisioningResponse finalResult = result;
        carrierServiceHandler.post(new Runnable() {
          @Override
          public void run() {
            finishGetProvisioning(finalResult);
          }
        });
      }
    };
    getProvisioningThread.start();
  }

  @Override
  public void onClick(View v) {
    onClick(v.getId());
  }

  void onClick(int viewId) {
    // Refreshes provisioning from local storage so the encrypted-info checks below see the stored
    // data.
    mProvisioningData = mLocalBillingData.getProvisioningData();
    switch (viewId) {
      case R.id.carrier_edit_button:
        startCarrierBillingEditActivity(null);
        break;
      case R.id.carrier_tos_accept:
        if (mApiVersion <= 1) {
          // Legacy(APIv1): Validate billing information and
          // post the account if valid, otherwise start edit activity.
          if (mShowAddress) {
            List<InputField> errorList = new ArrayList<InputField>();
            // The recipient, phone number and AddressWidget's problems are checked into errorList.
            // Any entry reopens the edit activity with those fields marked, and none posts the
            // account.
            checkBillingInformation(mAddressData.getRecipient(),
                mPhoneNumber,
                AddressWidget.getAddressProblems(mAddressData, new AddressMetadataCacheManager()),
                errorList);
            if (!errorList.isEmpty()) {
              startCarrierBillingEditActivity(errorList);
            } else {
              addAccount(mAssetId, mTransactionId);
            }
          } else {
            // TOS only: the accepted version is recorded at once and the caller gets RESULT_OK.
            if (mShowTos) {
              updateAcceptedTosVersion();
            }
            setResult(Activity.RESULT_OK);
            finish();
          }
        } else if (mApiVersion == 2) {
          // Version 2 with address: when TOS is also shown and subscriber info is missing, it is
          // fetched first, and finishGetProvisioning then posts the account. In every other
          // address case the account is posted at once.
          if (mShowAddress) {
            if (mShowTos) {
              if (mProvisioningData.getEncryptedSubscriberInfo() == null) {
                fetchProvisioning();
              } else {
                addAccount(mAssetId, mTransactionId);
              }
            } else {
              addAccount(mAssetId, mTransactionId);
            }
          } else if (mShowTos) {
            // Version 2 with TOS only: the accepted version is recorded right away, while the
            // fetch finishes later. For example, a result carrying encrypted info returns the
            // snippet with RESULT_OK.
            fetchProvisioning();
            updateAcceptedTosVersion();
          }
        }
        break;
      case R.id.carrier_tos_decline:
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
    }
  }

  private void startCarrierBillingEditActivity(List<InputField> errors) {
    Intent intent = new Intent(Intent.ACTION_EDIT);
    intent.setClass(this, CarrierBillingAddressEditActivity.class);
    // Pre-fills the editor only when an address has been built. The phone number is sent either
    // way.
    if (mAddressData != null) {
      String recipient = mAddressData.getRecipient();
      String addressLine1 = mAddressData.getAddressLine1();
      String addressLine2 = mAddressData.getAddressLine2();
      String locality = mAddressData.getLocality();
      String administrativeArea = mAddressData.getAdministrativeArea();
      String postalCode = mAddressData.getPostalCode();
      String postalCountry = mAddressData.getPostalCountry();
      intent.putExtra("billing_name", recipient);
      intent.putExtra("billing_address_line1", addressLine1);
      intent.putExtra("billing_address_line2", addressLine2);
      intent.putExtra("billing_address_city", locality);
      intent.putExtra("billing_address_state", administrativeArea);
      intent.putExtra("billing_address_zip_code", postalCode);
      intent.putExtra("billing_address_country", postalCountry);
    }
    intent.putExtra("billing_phone_number", mPhoneNumber);
    if (errors != null) {
      // Each InputField becomes its proto integer, so the editor gets a list of ints under
      // "billing_errors".
      ArrayList<Integer> errorIds = new ArrayList<Integer>();
      for (InputField field : errors) {
        errorIds.add(field.toProtoInputField());
      }
      intent.putIntegerArrayListExtra("billing_errors",
          errorIds);
    }
    // Request code 504 is what onActivityResult matches to read the edit back.
    startActivityForResult(intent, 504);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 504) {
      // Update the Address information with the Caller edited values.
      if (resultCode == Activity.RESULT_OK) {
        // Redraws from the returned extras and keeps the intent for instance state. A cancelled
        // edit cancels this whole step, and other result codes are ignored.
        setupViewFromIntent(data);
        mEditedAddress = data;
      } else if (resultCode == Activity.RESULT_CANCELED) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void updateAcceptedTosVersion() {
    mBillingDatabase.setTosAcceptedVersion(mLocalBillingData.getTosVersion());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown.
    return false;
  }

  CarrierTosWebViewClient getCarrierTosWebViewClient(View progress, View tosDisplayView,
      Button acceptButton) {
    return new CarrierTosWebViewClient(progress, tosDisplayView, acceptButton);
  }

  /**
   * Display an error alert and finish current activity. Current activity may be
   * displayed behind an alert view.
   */
  private void displayErrorAlertAndFinish() {
    String title = getContext().getString(R.string.dialog_carrier_alert_title);
    String message = getContext().getString(R.string.dialog_carrier_alert_msg);
    // The result is set to cancelled before the alert shows, so the caller sees cancellation
    // however the alert is dismissed.
    setResult(Activity.RESULT_CANCELED);
    displayAlertMessage(title, message, true);
  }

  /* (non-Javadoc)
   * @see com.market.market11.billing.BaseBilling#handleGoodBillingAddress()
   */
  @Override
  protected void handleGoodBillingAddress() {
    // Update the address information in the billing database and notify caller that
    // everything is OK.
    mBillingDatabase.saveServerPost(mCarrierInstrument);
    // Runs after the server accepted the posted address. The instrument is saved, the TOS version
    // marked accepted, and the caller told RESULT_OK.
    updateAcceptedTosVersion();
    setResult(Activity.RESULT_OK);
    finish();
  }

  /* (non-Javadoc)
   * @see com.market.market11.billing.BaseBilling#handleBadBillingAddress()
   */
  @Override
  protected void handleBadBillingAddress(List<InputField> errors) {
    // Server-side address errors reopen the editor with those fields marked, just like local
    // validation errors on version 1.
    startCarrierBillingEditActivity(errors);
  }

  /**
   * Start {@link PurchasePostAction} to post the billing address to the
   * checkout server.
   */
  @Override
  protected void addAccount(String assetId, String transactionId) {
    // The state is set first so that a token refresh arriving mid-save calls addAccount again from
    // onAuthTokenComplete.
    mCurrentState = State.SAVING_ADDRESS;
    mCarrierInstrument = createCarrierBillingInstrument();
    if (mCarrierInstrument != null) {
      PurchasePostRequest postRequest = new PurchasePostRequest(
          sCheckoutToken, assetId, transactionId, mCarrierInstrument);
      // In-app purchases also send the caller's package name, version code and signature hash, and
      // mark the product type.
      if (mIsInAppPurchase) {
        postRequest.setPackageParams(mPackageName, mVersionCode,
            computeSignatureHash(mPackageName));
        postRequest.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
      }
      mPurchasePostAction.executePostRequest(postRequest, this, this);
      // A progress dialog is shown while the post request runs. Its outcome comes back through the
      // good or bad billing address handlers.
      displayDialog(mAccessor);
    }
  }

  /**
   * Construct a {@link CarrierBillingInstrument} from local data.
   */
  private CarrierBillingInstrument createCarrierBillingInstrument() {
    CarrierBillingInstrument carrierInstrument;
    // Version 2 requires encrypted subscriber info. Without it an alert is shown and null is
    // returned, so addAccount posts nothing.
    if (mApiVersion == 2 && mProvisioningData.getEncryptedSubscriberInfo() == null) {
      // We don't have a required field
      Log.e("Tried to create carrier billing instrument without required field: " +
      		"EncryptedSubscriberInfo");
      displayErrorAlertAndFinish();
      carrierInstrument = null;
    } else {
      carrierInstrument = new CarrierBillingInstrument();
      // The SIM identifier from local billing data serves as the instrument key.
      carrierInstrument.setInstrumentKey(mLocalBillingData.getSimIdentifier());
      carrierInstrument.setAccountType(mProvisioningData.getAccountType());
      // In snippet mode only the country is real here, since fillSnippetAddress set nothing else.
      if (mAddressData != null) {
        carrierInstrument.setSubscriberName(mAddressData.getRecipient());
        carrierInstrument.setAddress1(mAddressData.getAddressLine1());
        carrierInstrument.setAddress2(mAddressData.getAddressLine2());
        carrierInstrument.setCity(mAddressData.getLocality());
        carrierInstrument.setCountry(mAddressData.getPostalCountry());
        carrierInstrument.setPostalCode(mAddressData.getPostalCode());
        carrierInstrument.setState(mAddressData.getAdministrativeArea());
      }
      if (mProvisioningData.getEncryptedSubscriberInfo() != null) {
        carrierInstrument.setEncryptedSubscriberInfo(mProvisioningData.getEncryptedSubscriberInfo());
      }
      carrierInstrument.setSubscriberCurrency(mProvisioningData.getSubscriberCurrency());
      // The billing phone number is sent as the subscriber identifier.
      carrierInstrument.setSubscriberIdentifier(mPhoneNumber);
      carrierInstrument.setTransactionLimit(mProvisioningData.getTransactionLimit());
    }
    return carrierInstrument;
  }

  /**
   * This action just makes sure that the TOS is loaded as part of the
   * setup action chain.
   */
  private class CarrierTosLoadAction extends BaseActivity.BaseAction {
    public CarrierTosLoadAction(BaseActivity activity) {
      super(activity);
    }

    @Override
    protected void displayResults() {
      // Runs as part of the setup chain. A missing URL aborts the step with the error alert.
      String carrierTosUrl = getCarrierTosUrl();
      if (carrierTosUrl == null) {
        Log.w("Could not read carrier TOS URL");
        displayErrorAlertAndFinish();
      } else {
        // Replace the locale placeholder in the URL with the value
        // passed in as part of the UI customization, if any.
        String tosLocaleReplacementPlaceholder =
          getString(R.string.carrier_tos_locale_replacement_placeholder);
        // An empty resource value skips the substitution. For example, "tos?hl=%locale%" with a
        // resource value of "fr" becomes "tos?hl=fr", and Util.replaceLocale then runs on that
        // result.
        if (tosLocaleReplacementPlaceholder != null
            && tosLocaleReplacementPlaceholder.length() != 0) {
          carrierTosUrl = carrierTosUrl.replace("%locale%",
              tosLocaleReplacementPlaceholder);
        }
        carrierTosUrl = Util.replaceLocale(carrierTosUrl);
        WebView webView = (WebView) mDialog.findViewById(R.id.carrier_tos_web_view);
        webView.loadUrl(carrierTosUrl);
      }
    }

    @Override
    public void prepare() {}
  }

  class CarrierTosWebViewClient extends WebViewClient {
    private final View mProgress;
    private final View mTosDisplayView;
    private final Button mAcceptButton;
    /**
     * Once set, it stays true for this client, so a later finished load still leaves Accept
     * disabled.
     */
    private boolean mReceivedError;

    public CarrierTosWebViewClient(View progress, View tosDisplayView, Button acceptButton) {
      mProgress = progress;
      mTosDisplayView = tosDisplayView;
      mAcceptButton = acceptButton;
      mReceivedError = false;
    }

    /**
     * In the case of an error, we don't want to show the contents of the
     * accept and decline buttons, display an alert and finish the activity.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      // The failing URL and description are logged before the alert cancels the step.
      Log.w("Web error: (" + failingUrl + ") " + description);
      mReceivedError = true;
      // Display an alert and finish the activity.
      displayErrorAlertAndFinish();
    }

    /**
     * When page is finished loading, show the tos and buttons and hide the progress
     * spinner.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      // Runs even after an error, so the buttons appear but Accept is only enabled when no error
      // was seen.
      view.setVisibility(View.VISIBLE);
      mTosDisplayView.setVisibility(View.VISIBLE);
      // Don't enable the Accept button if there was an error.
      if (!mReceivedError) {
        mAcceptButton.setEnabled(true);
      }
      mProgress.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    boolean eventProcessed = false;

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back is consumed on both down and up, but finish() runs only on up, so one press
        // finishes once. Unless a result was set earlier, the caller receives RESULT_CANCELED.
        eventProcessed = true;
        if (event.getAction() == KeyEvent.ACTION_UP) {
          finish();
        }
        break;
    }
    return eventProcessed;
  }
}
