/*
 * Keeps a carrier billing instrument as one external instrument proto: each setter writes one
 * numbered field (1 to 13) and each getter reads it back, so getProto returns whatever has been
 * set so far. getServerHash reads the subscriber fields back out of that proto and feeds them to
 * the shared hash in CarrierProvisioningResponse.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Wrapper class that writes a carrier billing instrument into an external instrument proto.
 */
public class CarrierBillingInstrument {
    /**
     * Created with the object and never reassigned, so getProto never returns null, even before
     * any setter runs.
     */
    private ProtoBuf mInstrumentProto = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_CARRIER_BILLING_INSTRUMENT_PROTO);

    public CarrierBillingInstrument() {
    }

    public void setInstrumentKey(String instrumentKey) {
        mInstrumentProto.setString(1, instrumentKey);
    }

    public void setSubscriberIdentifier(String subscriberIdentifier) {
        mInstrumentProto.setString(2, subscriberIdentifier);
    }

    public String getSubscriberIdentifier() {
        return mInstrumentProto.getString(2);
    }

    public void setAccountType(String accountType) {
        mInstrumentProto.setString(3, accountType);
    }

    public void setSubscriberCurrency(String subscriberCurrency) {
        mInstrumentProto.setString(4,  subscriberCurrency);
    }

    public String getSubscriberCurrency() {
        return mInstrumentProto.getString(4);
    }

    /**
     * Field 5 is a long and feeds the server hash directly as a number, not through hashCode.
     */
    public void setTransactionLimit(long transactionLimit) {
        mInstrumentProto.setLong(5, transactionLimit);
    }

    public long getTransactionLimit() {
        return mInstrumentProto.getLong(5);
    }

    public void setSubscriberName(String subscriberName) {
        mInstrumentProto.setString(6, subscriberName);
    }

    public String getSubscriberName() {
        return mInstrumentProto.getString(6);
    }

    public void setAddress1(String address1) {
        mInstrumentProto.setString(7, address1);
    }

    public String getAddress1() {
        return mInstrumentProto.getString(7);
    }

    public void setAddress2(String address2) {
        mInstrumentProto.setString(8, address2);
    }

    public String getAddress2() {
        return mInstrumentProto.getString(8);
    }

    public void setCity(String city) {
        mInstrumentProto.setString(9, city);
    }

    public String getCity() {
        return mInstrumentProto.getString(9);
    }

    public void setState(String state) {
        mInstrumentProto.setString(10, state);
    }

    public String getState() {
        return mInstrumentProto.getString(10);
    }

    public void setPostalCode(String postalCode) {
        mInstrumentProto.setString(11, postalCode);
    }

    public String getPostalCode() {
        return mInstrumentProto.getString(11);
    }

    public void setCountry(String country) {
        mInstrumentProto.setString(12, country);
    }

    public String getCountry() {
        return mInstrumentProto.getString(12);
    }

    /**
     * Stores the nested proto of the given info in field 13; passing null throws
     * NullPointerException when getProtoBuf is called on it.
     */
    public void setEncryptedSubscriberInfo(EncryptedSubscriberInfo encryptedSubscriberInfo) {
        ProtoBuf p = encryptedSubscriberInfo.getProtoBuf();
        mInstrumentProto.setProtoBuf(13, p);
    }

    /**
     * Returns null when field 13 yields no proto, otherwise wraps the stored proto in a new
     * EncryptedSubscriberInfo on each call.
     */
    public EncryptedSubscriberInfo getEncryptedSubscriberInfo() {
        ProtoBuf proto =
                mInstrumentProto.getProtoBuf(13);
        return proto == null ? null : new EncryptedSubscriberInfo(proto);
    }

    public ProtoBuf getProto() {
        return mInstrumentProto;
    }

    /**
     * Returns a hash over the subscriber fields of this instrument, computed by
     * {@link CarrierProvisioningResponse#getServerHash}.
     */
    public long getServerHash() {
        // Rebuilds an Address from fields 7 to 12 in the constructor's order (address1, address2,
        // city, state, postal code, country), so the hash depends on Address.hashCode over these
        // values.
        Address address = new Address(getAddress1(), getAddress2(), getCity(), getState(),
                getPostalCode(), getCountry());
        // Arguments follow the static method's order: name, address, identifier, currency, limit,
        // encrypted info; swapping any two would change the result.
        return CarrierProvisioningResponse.getServerHash(getSubscriberName(), address,
                getSubscriberIdentifier(), getSubscriberCurrency(), getTransactionLimit(),
                getEncryptedSubscriberInfo());

    }
}
