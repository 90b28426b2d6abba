/*
 * Holds carrier billing credentials in a proto, either filled by the setters or copied from a
 * credentials response.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Wrapper class that writes carrier billing credentials into a carrier credentials proto.
 */
public class CarrierBillingCredentials {

    private ProtoBuf mCredentialsProto = new ProtoBuf(ApiDefsMessageTypes.CARRIER_BILLING_CREDENTIALS_PROTO);

    public CarrierBillingCredentials() {}

    /**
     * Copies the credential string into field 1 and the expiration timestamp into field 2; a null
     * response throws NullPointerException.
     */
    public CarrierBillingCredentials(CarrierCredentialsResponse response) {
        setCredentials(response.getCredentials());
        setCredentialsTimeout(response.getExpirationTime());
    }

    public void setCredentials(String credentials) {
        mCredentialsProto.setString(1, credentials);
    }

    public void setCredentialsTimeout(long timeout) {
        mCredentialsProto.setLong(2, timeout);
    }

    public ProtoBuf getProto() {
        return mCredentialsProto;
    }
}
