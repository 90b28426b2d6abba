/*
 * Holds carrier billing data kept on the device for one SIM: the provisioning response, retrieval
 * and next-check times, review flags and markers of its saved server state. Accessors that read
 * through the provisioning response handle its absence with fixed fallbacks: an empty carrier
 * name, a null terms URL and version, not provisioned, and an empty snippet.
 */
package com.market.market11.model;

import android.text.TextUtils;

/**
 * LocalBillingData is a value object exposing locally held carrier billing data.
 */
public class LocalBillingData {

    private String mSimIdentifier;
    /**
     * May be null; every accessor that reads it checks first.
     */
    private CarrierProvisioningResponse mProvisioningData;
    private long mLastRetrievedTime;
    private long mEarliestNextCheckTime;
    private boolean mTosNeedsReview;
    private boolean mAddressNeedsReview;
    private boolean mCarrierBillingShown;
    private boolean mGermanDebitShown;

    /** Address sent by the server. **/
    private Address mServerSentAddress; // can be null

    /**
     * Zero means the data has never been saved on the server.
     */
    private long mServerUpdateTime;
    private long mServerUpdateHash;

    public LocalBillingData(String simIdentifier,
                            CarrierProvisioningResponse provisioningData,
                            long lastRetrievedTime,
                            long earliestNextCheckTime,
                            boolean tosNeedsReview,
                            boolean addressNeedsReview,
                            boolean carrierBillingShown,
                            boolean germanDebitShown,
                            long serverUpdateTime,
                            long serverUpdateHash,
                            Address serverSentAddress) {
        mSimIdentifier = simIdentifier;
        mProvisioningData = provisioningData;
        mLastRetrievedTime = lastRetrievedTime;
        mEarliestNextCheckTime = earliestNextCheckTime;
        mTosNeedsReview = tosNeedsReview;
        mAddressNeedsReview = addressNeedsReview;
        mCarrierBillingShown = carrierBillingShown;
        mGermanDebitShown = germanDebitShown;
        mServerSentAddress = serverSentAddress;
        mServerUpdateTime = serverUpdateTime;
        mServerUpdateHash = serverUpdateHash;
    }

    public String getSimIdentifier() {
        return mSimIdentifier;
    }

    public CarrierProvisioningResponse getProvisioningData() {
        return mProvisioningData;
    }

    public String getCarrierName() {
        // Gives an empty string rather than null when there is no provisioning data, unlike
        // getTosUrl and getTosVersion.
        return mProvisioningData == null ? "" : mProvisioningData.getCarrierName();
    }

    public String getTosUrl() {
        return mProvisioningData == null ? null : mProvisioningData.getTosUrl();
    }

    public String getTosVersion() {
        return mProvisioningData == null ? null : mProvisioningData.getTosVersion();
    }

    public boolean isProvisioned() {
        // Needs both a response and that response reporting itself provisioned.
        return mProvisioningData != null && mProvisioningData.isProvisioned();
    }

    public long getLastRetrievedTime() {
        return mLastRetrievedTime;
    }

    public long getEarliestNextCheckTime() {
        return mEarliestNextCheckTime;
    }

    public boolean isTosNeedsReview() {
        return mTosNeedsReview;
    }

    public boolean isAddressNeedsReview() {
        return mAddressNeedsReview;
    }

    public boolean isCarrierBillingShown() {
        return mCarrierBillingShown;
    }

    public boolean isSavedOnServer() {
        // Tests only the update time, not the hash: 0L gives false, any other value true.
        return mServerUpdateTime != 0L;
    }

    public boolean isSnippetEmpty() {
        // Empty when no response exists or its snippet is null or zero-length, per
        // TextUtils.isEmpty.
        return mProvisioningData == null || TextUtils.isEmpty(mProvisioningData.getAddressSnippet());
    }
}
