package com.market.market11.billing;

import android.os.Bundle;
import android.widget.TextView;

import com.android.i18n.addressinput.AddressField;
import com.android.i18n.addressinput.AddressProblems;
import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.model.InputField;
import com.market.market11.model.PurchasePostResponse;
import com.market.market11.model.PurchaseResult;
import com.market.market11.util.Log;
import com.market.market11.util.Util;

import java.util.List;

/**
 * A base Activity for handling common Billing actions.
 *
 */
abstract class BaseBilling extends BasePurchaseActivity {

  /*
   * The state we're in.
   */
  protected State mCurrentState;

  protected TextView mNameView;

  protected PurchasePostAction mPurchasePostAction;

  protected BaseActivity.ProgressDialogAccessor mAccessor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // The state is restored by its ordinal, so reordering State values would change the meaning
      // of saved bundles.
      int stateOrdinal = savedInstanceState.getInt("billing_state", State.INITIAL.ordinal());
      mCurrentState = State.values()[stateOrdinal];
    } else {
      mCurrentState = State.INITIAL;
    }

    mPurchasePostAction = new PurchasePostAction(this, mRequestManager);

    // The resources are available immediately.
    final String progressText = getResources().getString(R.string.dialog_updating_address);
    mAccessor = new BaseActivity.ProgressDialogAccessor(progressText);
    registerDialog(mAccessor);
  }

  @Override
  protected void startSetupActionChain(boolean isCheckoutTokenAlreadyRequired) {
    boolean checkoutTokenWasRequired = false;

    // A checkout token is fetched when there is no static token or no auth token for the checkout
    // service.
    if (sCheckoutToken == null || !haveAuthToken(sCheckoutService)) {
      checkoutTokenWasRequired = true;
      initiateGetAuthToken(sCheckoutService);
    }

    // The Android token is also requested whenever no checkout fetch was started, even if a token
    // is already held.
    if (!haveAuthToken(BaseActivity.AuthService.ANDROID) || !checkoutTokenWasRequired) {
      initiateGetAuthToken(BaseActivity.AuthService.ANDROID);
    }
  }

  /**
   * Initiate fetching the authtoken from the Vending server. This is invoked
   * once we have the account name and the context object to use for fetching
   * the authtoken.
   */
  protected abstract void addAccount(String accountName, String authToken);

  /**
   * The user entered an address that the seller deems good. We normally proceed to save the
   * address (if necessary) and complete the purchase.
   */
  protected abstract void handleGoodBillingAddress();

  /**
   * The user entered an address that the seller deems to be bad.
   *
   * @param fields The list of invalid billing address fields.
   */
  protected abstract void handleBadBillingAddress(List<InputField> fields);

  @Override
  public void onPostResponse(PurchasePostResponse purchasePostResponse) {
    Log.d("%sPostResponse = {%s}", mDestroyed ? "(destroyed) " : "", purchasePostResponse);
    // Responses that arrive after the activity is destroyed, or null responses, are only logged.
    if (mDestroyed || purchasePostResponse == null) {
      return;
    }

    PurchaseResult purchaseResult = purchasePostResponse.getPurchaseResult();
    hideDialog(mAccessor);
    // Every handled response returns the activity to INITIAL, whatever the result.
    mCurrentState = State.INITIAL;
    switch (purchaseResult) {
      case OK:
        handleGoodBillingAddress();
        break;
      case ERROR_BAD_CREDIT_CARD_INPUT:
        List<InputField> errors =
            purchasePostResponse.getPurchaseInfo().getErrorInputFields();
        handleBadBillingAddress(errors);
        break;
      case ERROR_GAIA_AUTH:
        Log.w("Invalid checkout token: {" + sCheckoutToken + "}");
        // Only the token is invalidated here; no message is shown to the user.
        invalidateAuthToken(sCheckoutService);
        break;
      default:
        Log.e("unexpected error: " + purchaseResult);
        String title = getString(R.string.dialog_error_title);
        String msg = getString(R.string.status_service_failed_txt);
        displayAlertMessage(title, msg, true);
        break;
    }
  }

  @Override
  public void onPurchasePostError() {
    hideDialog(mAccessor);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("billing_state", mCurrentState.ordinal());
  }

  void checkBillingInformation(String name, String phoneNumber,
      AddressProblems problems, List<InputField> errorFields) {
    // The caller's list is cleared and then filled, so it holds only the problems found by this
    // check.
    errorFields.clear();
    if (Util.isEmptyOrSpaces(name)) {
      errorFields.add(InputField.PERSON_NAME);
    }
    if (Util.isEmptyOrSpaces(phoneNumber)) {
      errorFields.add(InputField.ADDR_PHONE);
    }
    if (problems.getProblem(AddressField.STREET_ADDRESS) != null) {
      errorFields.add(InputField.ADDR_ADDRESS1);
    }
    if (problems.getProblem(AddressField.POSTAL_CODE) != null) {
      errorFields.add(InputField.ADDR_POSTAL_CODE);
    }
    if (problems.getProblem(AddressField.LOCALITY) != null) {
      errorFields.add(InputField.ADDR_CITY);
    }
    if (problems.getProblem(AddressField.ADMIN_AREA) != null) {
      errorFields.add(InputField.ADDR_STATE);
    }
  }

  // Defines the various states that we can be in for sending post request to server.
  public enum State {

    /*
     * The state when the Billing screen initially is displayed.
     */
    INITIAL,

    /*
     * This is the state after the user has entered some Billing
     * information. We're waiting for the post call back from the
     * server while a progress dialog is shown.
     */
    SAVING_ADDRESS;
  }
}
