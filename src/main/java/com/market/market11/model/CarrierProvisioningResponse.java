/*
 * Plain holder for the values of a carrier provisioning response: each field has a setter and most
 * have a getter, with no checks, so strings stay null and the limit and version stay 0 until set.
 * The static getServerHash folds a fixed subset of subscriber values into one long, and
 * CarrierBillingInstrument calls it so an instrument's stored fields hash the same way as values
 * passed in directly.
 */
package com.market.market11.model;

/**
 * Java object wrapper for provisioning response proto buffers.
 */
public class CarrierProvisioningResponse {
    private String mProvisioningId;
    private String mTosUrl;
    private String mTosVersion;
    /**
     * Defaults to 0 when never set; the value enters getServerHash as a plain number.
     */
    private long mTransactionLimit;
    private String mSubscriberCurrency;
    private String mSubscriberName;
    private String mAccountType;
    /**
     * Printed by toString through Address.toString and hashed through Address.hashCode in
     * getServerHash.
     */
    private Address mSubscriberAddress;
    private String mSubscriberIdentifier;
    private boolean mIsProvisioned;
    private boolean mPasswordRequired;
    private String mPasswordPrompt;
    private String mPasswordForgotUrl;
    /**
     * Nested credentials; toString embeds this object's own toString output.
     */
    private CarrierCredentialsResponse mCredentialsResponse;
    private String mCarrierName;
    private String mCarrierId;
    private String mCarrierIconId;
    private EncryptedSubscriberInfo mEncryptedSubscriberInfo;
    private String mAddressSnippet;
    /**
     * Defaults to 0 until setApiVersion is called; toString prints it first.
     */
    private int mApiVersion;
    private String mCountry;

    public int getApiVersion() {
        return mApiVersion;
    }

    public void setApiVersion(int apiVersion) {
        mApiVersion = apiVersion;
    }

    public boolean isProvisioned() {
        return mIsProvisioned;
    }

    /**
     * Writes the same flag as setProvisioned, so either setter may be used.
     */
    public void setIsProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public String getSubscriberCurrency() {
        return mSubscriberCurrency;
    }

    public void setSubscriberCurrency(String subscriberCurrency) {
        this.mSubscriberCurrency = subscriberCurrency;
    }

    public long getTransactionLimit() {
        return mTransactionLimit;
    }

    public void setTransactionLimit(long transactionLimit) {
        this.mTransactionLimit = transactionLimit;
    }

    public void setProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public String getProvisioningId() {
        return mProvisioningId;
    }

    public void setProvisioningId(String provisioningId) {
        this.mProvisioningId = provisioningId;
    }

    public String getTosUrl() {
        return mTosUrl;
    }

    public void setTosUrl(String tosUrl) {
        this.mTosUrl = tosUrl;
    }

    public String getTosVersion() {
        return mTosVersion;
    }

    public void setTosVersion(String tosVersion) {
        this.mTosVersion = tosVersion;
    }

    public String getSubscriberName() {
        return mSubscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.mSubscriberName = subscriberName;
    }

    public Address getSubscriberAddress() {
        return mSubscriberAddress;
    }

    public void setSubscriberAddress(Address addr) {
        this.mSubscriberAddress = addr;
    }

    public String getSubscriberIdentifier() {
        return mSubscriberIdentifier;
    }

    public void setSubscriberIdentifier(String subscriberIdentifier) {
        this.mSubscriberIdentifier = subscriberIdentifier;
    }

    public boolean isPasswordRequired() {
        return mPasswordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.mPasswordRequired = passwordRequired;
    }

    public String getPasswordPrompt() {
        return mPasswordPrompt;
    }

    public void setPasswordPrompt(String passwordPrompt) {
        this.mPasswordPrompt = passwordPrompt;
    }

    public String getPasswordForgotUrl() {
        return mPasswordForgotUrl;
    }

    public void setPasswordForgotUrl(String passwordForgotUrl) {
        this.mPasswordForgotUrl = passwordForgotUrl;
    }

    public CarrierCredentialsResponse getCredentialsResponse() {
        return mCredentialsResponse;
    }

    public void setCredentialsResponse(CarrierCredentialsResponse credentialsResponse) {
        this.mCredentialsResponse = credentialsResponse;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        this.mAccountType = accountType;
    }

    public void setCarrierName(String carrierName) {
        this.mCarrierName = carrierName;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierId(String carrierId) {
        this.mCarrierId = carrierId;
    }

    public void setCarrierIconId(String carrierIconId) {
        this.mCarrierIconId = carrierIconId;
    }

    public void setEncryptedSubscriberInfo(EncryptedSubscriberInfo encryptedSubscriberInfo) {
        this.mEncryptedSubscriberInfo = encryptedSubscriberInfo;
    }

    public EncryptedSubscriberInfo getEncryptedSubscriberInfo() {
        return mEncryptedSubscriberInfo;
    }

    public void setAddressSnippet(String addressSnippet) {
        this.mAddressSnippet = addressSnippet;
    }

    public String getAddressSnippet() {
        return mAddressSnippet;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * Lists a subset of the fields; carrier name, carrier id, icon id, account type and the
     * password fields are not printed.
     */
    @Override
    public String toString() {
        // Null fields print as the text null, since string concatenation converts them.
        return "Provisioning { apiVersion = " + getApiVersion()
                + ", isProvisioned = " + isProvisioned()
                + ", provisioningId = " + getProvisioningId()
                + ", tosUrl = " + getTosUrl()
                + ", tosVersion = " + getTosVersion()
                + ", subscriberCurrency = " + getSubscriberCurrency()
                + ", transactionLimit = " + getTransactionLimit()
                + ", subscriberName = " + getSubscriberName()
                + ", subscriberAddress = " + getSubscriberAddress()
                + ", subscriberIdentifier = " + getSubscriberIdentifier()
                + ", credentialsResponse = " + getCredentialsResponse()
                + ", encryptedSubscriberInfo = " + getEncryptedSubscriberInfo()
                + ", addressSnippet = " + getAddressSnippet()
                + ", country = " + getCountry()
                + "}";
    }

    /**
     * Returns a hash over the given subscriber fields; null values hash as 7.
     */
    public static long getServerHash(String subscriberName, Address address,
            String subscriberIdentifier, String currency, long transactionLimit,
            EncryptedSubscriberInfo encryptedSubscriberInfo) {
        // Static and reads no fields of this object; callers pass each value. Seeds with 17 and,
        // for each value in a fixed order, multiplies by 37 and adds that value's hash (7 for
        // null). With every object null and limit 0: 17, 636, 23539, 870950, 32225157, 1192330809,
        // then 44116239940. Long arithmetic wraps on overflow without error, and the order of
        // terms matters.
        long result = 17;
        // String.hashCode depends only on the characters, so equal names always give the same
        // term.
        result = 37 * result + (subscriberName == null ? 7 : subscriberName.hashCode());
        // Depends on Address.hashCode; a null address contributes 7 exactly like a null name.
        result = 37 * result + (address == null ? 7 : address.hashCode());
        result = 37 * result + (subscriberIdentifier == null ? 7 : subscriberIdentifier.hashCode());
        result = 37 * result + (currency == null ? 7 : currency.hashCode());
        // The limit is added directly, so a limit one higher raises the final result by 37, since
        // one more multiply by 37 follows.
        result = 37 * result + transactionLimit;
        // Last term, so its hash is added without further scaling.
        result = 37 * result + (encryptedSubscriberInfo == null ? 7 : encryptedSubscriberInfo.hashCode());
        return result;
    }
}
