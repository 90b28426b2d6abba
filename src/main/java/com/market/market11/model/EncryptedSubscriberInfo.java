/*
 * Keeps the carrier's encrypted subscriber details inside one protocol buffer and reads and writes
 * them there directly: fields 1 to 4 hold the message, encrypted key, signature and init vector as
 * text, and fields 5 and 6 hold the two key versions as ints. No copy is kept, so a setter's
 * change shows at once in the buffer that getProtoBuf() returns. Equality, hashing and text form
 * all compare or print a snapshot of those six fields, and the Builder fills one instance through
 * the same setters.
 */
package com.market.market11.model;

import android.text.TextUtils;

import com.google.common.io.protocol.ProtoBuf;

import java.util.Arrays;

/**
 * The subscriber's details as the carrier encrypted them, passed on to the server untouched.
 */
public class EncryptedSubscriberInfo {

    /**
     * Shared with whoever passed it in or fetched it through getProtoBuf(); every setter below
     * writes into it.
     */
    private final ProtoBuf mProto;

    public EncryptedSubscriberInfo() {
        // Starts from a new message of the encrypted subscriber info type, so every getter reads
        // whatever the buffer gives for an unset field.
        this(new ProtoBuf(ApiDefsMessageTypes.ENCRYPTED_SUBSCRIBER_INFO_PROTO));
    }

    public EncryptedSubscriberInfo(ProtoBuf proto) {
        mProto = proto;
    }

    public ProtoBuf getProtoBuf() {
        return mProto;
    }

    public String getMessage() {
        return mProto.getString(1);
    }

    public void setMessage(String message) {
        mProto.setString(1, message);
    }

    public String getEncryptedKey() {
        return mProto.getString(2);
    }

    public void setEncryptedKey(String encryptedKey) {
        mProto.setString(2, encryptedKey);
    }

    public String getSignature() {
        return mProto.getString(3);
    }

    public void setSignature(String signature) {
        mProto.setString(3, signature);
    }

    public String getInitVector() {
        return mProto.getString(4);
    }

    public void setInitVector(String initVector) {
        mProto.setString(4, initVector);
    }

    public int getGoogleKeyVersion() {
        return mProto.getInt(5);
    }

    public void setGoogleKeyVersion(int googleKeyVersion) {
        mProto.setInt(5, googleKeyVersion);
    }

    public int getCarrierKeyVersion() {
        return mProto.getInt(6);
    }

    public void setCarrierKeyVersion(int carrierKeyVersion) {
        mProto.setInt(6, carrierKeyVersion);
    }

    /**
     * True when no text is set and both key versions are 0.
     */
    public boolean isEmpty() {
        // TextUtils.isEmpty treats null and "" alike, so a field set to "" still counts as empty
        // here.
        return TextUtils.isEmpty(getMessage()) && TextUtils.isEmpty(getEncryptedKey())
                && TextUtils.isEmpty(getSignature()) && TextUtils.isEmpty(getInitVector())
                && getGoogleKeyVersion() == 0 && getCarrierKeyVersion() == 0;
    }

    private Object[] values() {
        // The order is message, key, signature, init vector, Google key version, carrier key
        // version; the two ints are boxed so Arrays.equals compares them by value.
        return new Object[] {getMessage(), getEncryptedKey(), getSignature(), getInitVector(),
                getGoogleKeyVersion(), getCarrierKeyVersion()};
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers around different buffers are equal when these six values match; anything
        // else in the buffers is not compared.
        return o instanceof EncryptedSubscriberInfo
                && Arrays.equals(values(), ((EncryptedSubscriberInfo) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return "EncryptedSubscriberInfo" + Arrays.toString(values());
    }

    public static class Builder {

        /**
         * The one instance build() returns; build() makes no copy, so setter calls made after
         * build() change that object too.
         */
        private final EncryptedSubscriberInfo mInfo = new EncryptedSubscriberInfo();

        public Builder setMessage(String message) {
            mInfo.setMessage(message);
            return this;
        }

        public Builder setEncryptedKey(String encryptedKey) {
            mInfo.setEncryptedKey(encryptedKey);
            return this;
        }

        public Builder setSignature(String signature) {
            mInfo.setSignature(signature);
            return this;
        }

        public Builder setInitVector(String initVector) {
            mInfo.setInitVector(initVector);
            return this;
        }

        public Builder setGoogleKeyVersion(int googleKeyVersion) {
            mInfo.setGoogleKeyVersion(googleKeyVersion);
            return this;
        }

        public Builder setCarrierKeyVersion(int carrierKeyVersion) {
            mInfo.setCarrierKeyVersion(carrierKeyVersion);
            return this;
        }

        public EncryptedSubscriberInfo build() {
            return mInfo;
        }
    }
}
