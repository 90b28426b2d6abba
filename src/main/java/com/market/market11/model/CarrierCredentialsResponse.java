package com.market.market11.model;

import android.content.Context;
import android.text.TextUtils;

import com.market.market11.compat.VendingGservicesKeys;

/**
 * Java object wrapper for credentials response proto buffers.
 */
public class CarrierCredentialsResponse {
    private String mCredentials;
    private long mExpirationTime;
    private boolean mIsProvisioned;
    private boolean mIsPasswordInvalid;

    public String getCredentials() {
        return mCredentials;
    }

    public void setCredentials(String credentials) {
        this.mCredentials = credentials;
    }

    /**
     * @return Credentials expiration timestamp in milliseconds.
     */
    public long getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.mExpirationTime = expirationTime;
    }

    public boolean isProvisioned() {
        return mIsProvisioned;
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.mIsProvisioned = isProvisioned;
    }

    public boolean isPasswordInvalid() {
        return mIsPasswordInvalid;
    }

    public void setIsPasswordInvalid(boolean isPasswordInvalid) {
        this.mIsPasswordInvalid = isPasswordInvalid;
    }


    @Override
    public String toString() {
        return "Credentials { credentials = " + getCredentials()
                + ", expirationTime = " + getExpirationTime()
                + ", isProvisioned = " + isProvisioned()
                + ", isPasswordInvalid = " + isPasswordInvalid()
                + "}";
    }

    /**
     * Currently "valid" is defined to be provisioned *and* non-expired. The expired test is
     * further constrained by adding a buffer (defined by
     * {@link VendingGservicesKeys#VENDING_CARRIER_CREDENTIALS_BUFFER_MS}).
     *
     * @param context unused
     * @return True if the credentials is provisioned, not empty and not yet expired.
     */
    public boolean isValid(Context context) {
        long buff = VendingGservicesKeys.VENDING_CARRIER_CREDENTIALS_BUFFER_MS.get().longValue();
        long expTime = mExpirationTime - buff;
        long now = System.currentTimeMillis();
        // All three must hold; empty or null credentials are never valid, even when provisioned.
        return mIsProvisioned
                && (expTime > now)
                && !TextUtils.isEmpty(mCredentials);
    }
}
