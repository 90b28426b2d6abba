package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Wraps one request message and writes it into a wrapper's request group, under the field number
 * given by the subclass.
 */
public abstract class BaseRequest {
    static public enum RequestType {
        API_REQUEST, SUGGEST_REQUEST, LICENSE_REQUEST, BILLING_REQUEST
    }

    /**
     * Field number inside the request group that holds mRequestProto; fixed per subclass.
     */
    protected final int mRequestGroupField;

    protected ProtoBuf mRequestProto;

    protected RequestSpecificProperties mRequestSpecificProperties;

    protected BaseRequest(int requestGroupField) {
        mRequestGroupField = requestGroupField;
    }

    public ProtoBuf getRequestProto() {
        return mRequestProto;
    }

    /**
     * @return The RequestType enum corresponding to this request type
     */
    public RequestType getRequestType() {
        return RequestType.API_REQUEST;
    }

    /**
     * @return whether this request needs to be done over SSL
     */
    public boolean requiresSsl() {
        return false;
    }

    /**
     * Create the mRequestSpecificProperties instance if it is null and return it
     */
    public RequestSpecificProperties getRequestSpecificProperties() {
        if (mRequestSpecificProperties == null) {
            mRequestSpecificProperties = new RequestSpecificProperties();
        }
        return mRequestSpecificProperties;
    }

    /**
     * Creates a request group and adds it to the given wrapper. The following protos are
     * nested inside of the request group:
     * - mRequestProto
     * - mRequestSpecificProperties, if set
     *
     * @param wrapper Wrapper instance to write to
     */
    public void createAndAddRequestGroup(ProtoBuf wrapper) {
        // Group 2 of the wrapper holds one request; each call appends another entry, so calling
        // twice sends the request twice.
        ProtoBuf requestGroup = wrapper.createGroup(2);

        // Add mRequestProto
        requestGroup.setProtoBuf(mRequestGroupField, mRequestProto);

        // Add RequestSpecificProperties
        if (mRequestSpecificProperties != null) {
            requestGroup.setProtoBuf(3, mRequestSpecificProperties.getProtoBuf());
        }

        wrapper.addProtoBuf(2, requestGroup);
    }
}
