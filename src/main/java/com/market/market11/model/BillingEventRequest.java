/*
 * Builds a billing event request whose proto the base class nests under request-group field 26;
 * the setters fill fields 1 to 4 of that proto.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class BillingEventRequest extends BaseRequest {
    /**
     * Each type carries the number setEventType writes to field 1, for example
     * CARRIER_BILLING_GET_CREDENTIALS writes 1.
     */
    public static enum BillingEventType {
        CARRIER_BILLING_GET_PROVISIONING(0),
        CARRIER_BILLING_GET_CREDENTIALS(1);

        private int mRpcId;

        private BillingEventType(int rpcId) {
            mRpcId = rpcId;
        }

        public int getRpcId() {
            return mRpcId;
        }
    }

    /**
     * Constructor for the <code>BillingEventRequest</code> class.
     */
    public BillingEventRequest() {
        super(26);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.BILLING_EVENT_REQUEST_PROTO);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BILLING_REQUEST;
    }

    public void setEventType(BillingEventType eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException("eventType cannot be null");
        }
        mRequestProto.setInt(1, eventType.getRpcId());
    }

    public void setBillingParametersId(String billingParametersId) {
        mRequestProto.setString(2, billingParametersId);
    }

    public void setResultSuccess(boolean resultSuccess) {
        mRequestProto.setBool(3, resultSuccess);
    }

    /**
     * Stores the exception's class name in field 4 only when e is non-null, yet always sets field
     * 3 to false, overriding an earlier setResultSuccess(true).
     */
    public void setExceptionOccurred(Exception e) {
        if (e != null) {
            mRequestProto.setString(4, e.getClass().getName());
        }
        mRequestProto.setBool(3, false);
    }
}
