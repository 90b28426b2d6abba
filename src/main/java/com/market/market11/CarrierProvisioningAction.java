package com.market.market11;

import android.content.Context;
import android.os.SystemClock;

import com.market.market11.api.BillingDatabase;
import com.market.market11.api.BillingParametersService;
import com.market.market11.api.CarrierService;
import com.market.market11.api.RadioHttpClient;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.BillingParameter;
import com.market.market11.model.CarrierProvisioningResponse;
import com.market.market11.model.LocalBillingData;
import com.market.market11.util.Log;
import com.market.market11.util.RequestIntervalUtil;

/**
 * Retrieves the carrier provisioning when due and stores it in the
 * billing database.
 */
public class CarrierProvisioningAction implements ChainAction {
    /**
     * Null means this is the last action of the chain.
     */
    private ChainAction mNextAction;

    private BillingDatabase mBillingDatabase = ServiceLocator.getBillingDatabase();

    /**
     * Uses the billing parameter, if any, to request the carrier provisioning
     * when it is due, then runs the next action.
     */
    @Override
    public void runAction(BaseActivity baseActivity) {
        BillingParametersService billingParametersService = new BillingParametersService();
        Context context = baseActivity.getContext();
        BillingParameter billingParameter = billingParametersService.getBillingParameter(context);
        if (billingParameter == null) {
            // Without a billing parameter there is nothing to provision.
            runNextAction(baseActivity);
            return;
        }

        LocalBillingData localBillingData = mBillingDatabase.getLocalBillingData();

        long currentTime = System.currentTimeMillis();
        long lastKnownTime = localBillingData.getLastRetrievedTime();

        boolean isProvisioned = localBillingData.getProvisioningData() != null;
        // The device has booted since the last check if more time has passed than it has been up.
        boolean hasBootedSinceLastCheck = (currentTime - lastKnownTime) > SystemClock.elapsedRealtime();
        boolean retryAfierIntervalPassed = currentTime > localBillingData.getEarliestNextCheckTime();
        // Never requests before the earliest next check time; after that, requests when
        // unprovisioned since a reboot or when the refresh interval has passed.
        if (retryAfierIntervalPassed && (
                (!isProvisioned && hasBootedSinceLastCheck)
                || RequestIntervalUtil.intervalPassed(
                       context,
                       RequestIntervalUtil.IntervalType.PROVISIONING_REFRESH,
                       localBillingData.getLastRetrievedTime()))) {
            performProvisioningRequest(billingParameter);
        }
        // The next action runs without waiting for the provisioning request, which continues on
        // its own thread.
        runNextAction(baseActivity);
    }

    /**
     * Does the work of querying the server and persisting the response to
     * the local database.
     */
    private void performProvisioningRequest(final BillingParameter billingParam) {
        long retryTime = VendingGservicesKeys.VENDING_CARRIER_PROVISIONING_RETRY_MS.get();
        // Immediately set the "earliest-next-check" time, to make sure that no other request
        // will be sent if this one fails for some reason or takes too long.
        mBillingDatabase.setEarliestNextTime(System.currentTimeMillis() + retryTime);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CarrierService carrierService = new CarrierService(
                            ServiceLocator.getRadioHttpClient(), billingParam);
                    CarrierProvisioningResponse response = carrierService.getProvisioning(null);
                    mBillingDatabase.setProvisioning(response, billingParam);
                } catch (RadioHttpClient.RetryAfterIOException rafe) {
                    Log.e("RetryAfterIOException: " + rafe.getRetryAfterSeconds());
                    // The server-given delay replaces the default retry time; e.g. 120 seconds
                    // pushes the next check 120000 ms ahead.
                    mBillingDatabase.setEarliestNextTime(
                            System.currentTimeMillis() + (rafe.getRetryAfterSeconds() * 1000));
                } catch (Throwable t) {
                    Log.e("Error while trying to retrieve provisioning: " + t);
                }
            }
        }, "GetProvisioningThread").start();
    }

    @Override
    public void setNext(ChainAction nextAction) {
        mNextAction = nextAction;
    }

    public void runNextAction(BaseActivity baseActivity) {
        if (mNextAction != null) {
            mNextAction.runAction(baseActivity);
        }
    }
}
