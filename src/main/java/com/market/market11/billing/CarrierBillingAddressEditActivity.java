package com.market.market11.billing;

import android.os.Bundle;
import android.view.View;

import com.android.i18n.addressinput.AddressData;
import com.market.market11.ServiceLocator;
import com.market.market11.api.BillingDatabase;
import com.market.market11.model.CarrierBillingInstrument;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.LocalBillingData;
import com.market.market11.model.PurchaseInfo;
import com.market.market11.model.PurchasePostRequest;

/**
 * Handles display the Carrier billing address edit dialog.
 */
public class CarrierBillingAddressEditActivity extends BillingAddressEditActivity {
    /** Database object used to store billing data. */
    protected BillingDatabase mBillingDatabase;

    /** The carrier billing instrument created from the entered billing information. */
    protected CarrierBillingInstrument mCarrierInstrument;

    /** Local version of the billing data that is stored in the database. */
    protected LocalBillingData mLocalBillingData;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mBillingDatabase = ServiceLocator.getBillingDatabase();
        // Read once here; createCarrierBillingInstrument needs its provisioning data to be
        // present.
        mLocalBillingData = mBillingDatabase.getLocalBillingData();
    }

    /**
     * Adds a new carrier account by creating a carrier billing instrument from the entered
     * information and posting it to the server.
     */
    @Override
    protected void addAccount(String assetId, String transactionId) {
        // Set before the post so onAuthTokenComplete can retry the save if a token refresh comes
        // in meanwhile.
        mCurrentState = State.SAVING_ADDRESS;
        // Kept in a field so handleGoodBillingAddress can save the same instrument after the
        // server accepts it.
        mCarrierInstrument = createCarrierBillingInstrument();

        PurchasePostRequest postRequest = new PurchasePostRequest(sCheckoutToken, assetId,
                transactionId, mCarrierInstrument);
        if (mIsInAppPurchase) {
            // In-app posts also carry the calling app's package, version and certificate hash,
            // which can be null if the package is gone.
            postRequest.setPackageParams(mPackageName, mVersionCode,
                    computeSignatureHash(mPackageName));

            postRequest.setProductType(PurchaseInfo.ProductType.MARKET_IN_APP_PRODUCT);
        }

        mPurchasePostAction.executePostRequest(postRequest, this, this);
        displayDialog(mAccessor);
    }

    /** Creates the CarrierBillingInstrument for this activity. */
    protected CarrierBillingInstrument createCarrierBillingInstrument() {
        CarrierProvisioningResponse provisioningData = mLocalBillingData.getProvisioningData();
        CarrierBillingInstrument account = new CarrierBillingInstrument();
        // The SIM identifier is used as the instrument key.
        account.setInstrumentKey(mLocalBillingData.getSimIdentifier());
        account.setAccountType(provisioningData.getAccountType());

        AddressData addressData = mAddressWidget.getAddressData();
        // A null address leaves every address field of the instrument unset.
        if (addressData != null) {
            account.setAddress1(addressData.getAddressLine1());
            account.setAddress2(addressData.getAddressLine2());
            account.setCity(addressData.getLocality());
            account.setState(addressData.getAdministrativeArea());
            account.setPostalCode(addressData.getPostalCode());
            account.setCountry(addressData.getPostalCountry());
        }
        if (provisioningData.getEncryptedSubscriberInfo() != null) {
            account.setEncryptedSubscriberInfo(provisioningData.getEncryptedSubscriberInfo());
        }
        account.setSubscriberCurrency(provisioningData.getSubscriberCurrency());
        account.setSubscriberName(mNameView.getText().toString());
        // The phone number the user sees is used as the subscriber identifier.
        account.setSubscriberIdentifier(
                mPhoneNumberView.getVisibility() == View.VISIBLE ?
                mPhoneNumberView.getText().toString() : mPhoneNumberEditView.getText().toString());
        account.setTransactionLimit(provisioningData.getTransactionLimit());
        return account;
    }

    /** Called when a good billing address was returned. Saves the server post and finishes. */
    @Override
    protected void handleGoodBillingAddress() {
        // Saved only after the server accepted the address, so the database never holds a rejected
        // instrument.
        mBillingDatabase.saveServerPost(mCarrierInstrument);
        setResult(RESULT_OK);
        finish();
    }
}
