/*
 * Places a purchase order through PurchaseOrderService and hands the response to a listener.
 * executeOrderRequest only stores the request and starts the action.
 * executeCarrierBillingOrderRequest also installs a runnable that first obtains carrier billing
 * credentials, either cached, fetched from the carrier service or taken from a fresh provisioning
 * response. It sends the queued requests only when those credentials are valid and the password
 * was accepted. prepare queues the stored order, and displayResults uses mRequestPerformed to
 * choose whether the plain listener gets the response or the carrier listener gets the rejected
 * credentials.
 */
package com.market.market11.billing;

import com.market.market11.BaseActivity;
import com.market.market11.R;
import com.market.market11.VendingApplication;
import com.market.market11.api.ApiException;
import com.market.market11.api.AuthFailureException;
import com.market.market11.api.BillingDatabase;
import com.market.market11.api.CarrierService;
import com.market.market11.api.PurchaseOrderService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.Asset;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.CarrierBillingCredentials;
import com.market.market11.model.CarrierCredentialsResponse;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.model.LocalBillingData;
import com.market.market11.model.PurchaseOrderRequest;
import com.market.market11.model.PurchaseOrderResponse;

import java.io.IOException;

public class PurchaseOrderAction extends BaseActivity.BaseAction {

    public interface PurchaseOrderActionListener {
        void onOrderResponse(final PurchaseOrderResponse response);
    }

    /**
     * Used only on the carrier path, to report credentials that prevented the order from being
     * sent.
     */
    public interface PurchaseOrderActionCarrierBillingListener {
        /**
         * @param response May be null if the carrier billing credentials were not usable.
         */
        void onOrderResponse(
                final PurchaseOrderResponse response,
                final CarrierCredentialsResponse badCredentialsReturned);
    }

    /**
     * Shared by this action's base class, through setActivity, and by mService.
     */
    private final RequestManager mRequestManager;
    private final PurchaseOrderService mService;
    /**
     * Set by both execute methods, queued in prepare and cleared at the end of displayResults.
     */
    private PurchaseOrderRequest mRequest;
    private PurchaseOrderActionListener mListener;
    private PurchaseOrderActionCarrierBillingListener mListenerCarrierBilling;
    private String mAssetId;
    /**
     * True once an execute method runs; the carrier runnable sets it to false when the credentials
     * are unusable, which makes displayResults skip the order response.
     */
    private boolean mRequestPerformed;

    private final String mAuthorizingMessage;

    /**
     * Holds the rejected credentials so that displayResults can pass them to the carrier listener.
     */
    private CarrierCredentialsResponse mBadCredentialsReturned;

    public PurchaseOrderAction(BaseActivity baseActivity, RequestManager requestManager) {
        // Must be assigned before setActivity, because the overridden setActivity passes this
        // field to the base class.
        mRequestManager = requestManager;
        setActivity(baseActivity);
        mService = new PurchaseOrderService(mRequestManager);
        mAuthorizingMessage =
                baseActivity.getString(R.string.remoting_authorizing_purchase);
    }

    @Override
    public void setActivity(BaseActivity baseActivity) {
        super.setActivity(baseActivity, mRequestManager);
    }

    public void setListener(PurchaseOrderActionListener listener) {
        mListener = listener;
    }

    public void setCarrierBillingListener(PurchaseOrderActionCarrierBillingListener listener) {
        mListenerCarrierBilling = listener;
    }

    public void executeOrderRequest(PurchaseOrderRequest request, BaseActivity baseActivity,
            PurchaseOrderActionListener listener) {
        mRequest = request;
        mRequestPerformed = true;
        setActivity(baseActivity);
        setListener(listener);
        mAssetId = request.getAssetId();
        start();
    }

    public void executeCarrierBillingOrderRequest(final PurchaseOrderRequest request,
            BaseActivity baseActivity,
            PurchaseOrderActionListener listener,
            PurchaseOrderActionCarrierBillingListener carrierBillingListener,
            final CarrierService carrierService,
            final LocalBillingData localBillingData,
            final BillingDatabase billingDatabase,
            final BillingParameter billingParameter,
            final String password) {
        mRequest = request;
        mRequestPerformed = true;
        setActivity(baseActivity);
        setListener(listener);
        setCarrierBillingListener(carrierBillingListener);
        mAssetId = request.getAssetId();
        ActionRunnable actionRunnable = new ActionRunnable() {
            @Override
            public void run(RequestManager requestManager) throws AuthFailureException,
                    ApiException, IOException {
                // Cached credentials are used only when billingParameter is present and does not
                // demand credentials per transaction; otherwise credentials stay null and are
                // fetched.
                CarrierCredentialsResponse credentials = null;
                if (billingParameter != null &&
                        !billingParameter.perTransactionCredentialsRequired()) {
                    credentials = localBillingData.getProvisioningData().getCredentialsResponse();
                }
                if (credentials == null ||
                        !credentials.isValid(VendingApplication.getVendingApplication())) {
                    // We need to get new credentials from the server
                    credentials = carrierService.getCredentials(
                            localBillingData.getProvisioningData(),
                            password);
                    // Captured before credentials may be replaced by the provisioning response,
                    // then copied onto it, so a rejected password is not lost when the account had
                    // to be provisioned.
                    boolean invalidPassword = credentials.isPasswordInvalid();
                    if (!credentials.isProvisioned()) {
                        CarrierProvisioningResponse provisioningResponse =
                                carrierService.getProvisioning(null);
                        // We have just got a new provisioning response, we save that as
                        // well
                        billingDatabase.setProvisioning(provisioningResponse, null);
                        credentials = provisioningResponse.getCredentialsResponse();
                        credentials.setIsPasswordInvalid(invalidPassword);
                    } else {
                        billingDatabase.saveCredentials(credentials);
                    }
                }
                // Checked again after any fetch: invalid credentials or a rejected password mean
                // doRequests never runs, so no order is sent.
                if (!credentials.isValid(VendingApplication.getVendingApplication())
                        || credentials.isPasswordInvalid()) {
                    mRequestPerformed = false;
                    mBadCredentialsReturned = credentials;
                } else {
                    // Send the order request to the service instance retrieved before.
                    request.setCredentials(new CarrierBillingCredentials(credentials));
                    requestManager.doRequests();
                }
            }
        };
        setActionRunnable(actionRunnable);
        start();
    }

    @Override
    public void prepare() {
        mService.queuePurchaseOrder(mRequest);
    }

    @Override
    public void displayResults() {
        // When the order was not performed and no carrier listener is set, neither listener is
        // called.
        if (mRequestPerformed) {
            final PurchaseOrderResponse response = mService.getPurchaseOrderResponse();
            mListener.onOrderResponse(response);
        } else if (mListenerCarrierBilling != null) {
            mListenerCarrierBilling.onOrderResponse(null, mBadCredentialsReturned);
        }
        // Dropped after reporting so a later execute call must supply a new request.
        mRequest = null;
    }

    @Override
    protected void displayWaitingUi() {
        super.displayWaitingUi();
        // Shows the authorizing message that was loaded once in the constructor.
        mBaseActivity.showWaitPanel(mAuthorizingMessage);
    }

    @Override
    protected void hideWaitingUi() {
        super.hideWaitingUi();
        mBaseActivity.hideWaitPanel();
    }

    @Override
    public void displayErrorUi(Throwable err) {
        // Marks the ordered asset as uninstalled before the base class shows the error.
        Asset.setStateById(mAssetId, LocalAssetInfo.AssetState.UNINSTALLED);
        super.displayErrorUi(err);
    }
}
