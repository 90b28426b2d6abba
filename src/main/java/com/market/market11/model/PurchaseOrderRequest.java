package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a request to make a purchase. 
 */
public class PurchaseOrderRequest extends BaseRequest {

    public PurchaseOrderRequest() {
        super(8);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_ORDER_REQUEST_PROTO);
    }

    /**
     * Creates a request from a given list of parameters.
     *
     * @param gaiaAuthToken          The Gaia Auth Token of the account making the request
     * @param assetId                The id of the asset being purchased
     * @param transactionId          The Purchase Session Transaction id
     * @param billingInstrumentId    The billing instrument id used to indicate how the user will be paying
     * @param billingInstrumentType  The type of the instrument
     * @param billingParameter       An instance of a parameter specific to the billing instrument's needs
     */
    public PurchaseOrderRequest(final String gaiaAuthToken,
                                final String assetId,
                                final String transactionId,
                                final String billingInstrumentId,
                                final PurchaseInfo.BillingInstrument.Type billingInstrumentType,
                                final BillingParameter billingParameter) {
        // Delegates first so the request proto exists before any setter writes to it.
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        setTransactionId(transactionId);
        // Sets a combination of billingInstrumentId, type, and optional billing parameter
        setBillingInstrumentId(billingInstrumentId, billingInstrumentType, billingParameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.BILLING_REQUEST;
    }

    /**
     * The AssetId that is going to be paid for
     */
    public String getAssetId() {
        return mRequestProto.getString(2);
    }
    public void setGaiaAuthToken(String gaiaAuthToken) {
        mRequestProto.setString(1,gaiaAuthToken);
    }
    public void setAssetId(String assetId) {
        mRequestProto.setString(2, assetId);
    }
    public void setTransactionId(String transactionId) {
        mRequestProto.setString(3, transactionId);
    }

    /**
     * Sets the ID and type of billing instrument to purchase with. Optionally sets the
     * {@link BillingParameter billing parameter} that is specific to this instrument.
     *
     * @param billingInstrumentId   ID of {@link PurchaseInfo.BillingInstrument}
     * @param billingInstrumentType type of billing instrument
     * @param billingParameter      optional billing parameter specific to the billing instrument,
     *                              may be null
     */
    public void setBillingInstrumentId(String billingInstrumentId,
                                       PurchaseInfo.BillingInstrument.Type billingInstrumentType,
                                       final BillingParameter billingParameter) {
        mRequestProto.setString(4, billingInstrumentId);
        // The numeric value comes from Type.getValue(), matching the numbers fromProtoType
        // decodes.
        mRequestProto.setInt(8, billingInstrumentType.getValue());
        // With no parameter, field 9 is left unset rather than cleared.
        if (billingParameter != null) {
            mRequestProto.setString(9, billingParameter.getId());
        }
    }
    public void setTosAccepted(boolean value) {
        mRequestProto.setBool(5, value);
    }
    public void setCredentials(CarrierBillingCredentials credentialsProto) {
       // credentialsProto must be non-null; its proto is attached directly.
       mRequestProto.setProtoBuf(6, credentialsProto.getProto());
    }

    /**
     * Sets data representing the client's device for risk checking.
     * */
    public void setRiskHeaderInfo(RiskHeaderInfo riskHeaderInfo) {
        mRequestProto.setProtoBuf(11, riskHeaderInfo.getProto());
    }

    /**
     * Sets the type of AssetId.
     * @param id the product type
     */
    public void setProductType(PurchaseInfo.ProductType id) {
        mRequestProto.setInt(12, id.getValue());
    }

    /**
     * Sets the package name, version, and signature hash.
     */
    public void setPackageParams(String packageName, int versionCode, byte[] sha256) {
        ProtoBuf sigProto = new ProtoBuf(ApiDefsMessageTypes.SIGNATURE_HASH_PROTO);
        sigProto.setString(1, packageName);
        sigProto.setInt(2, versionCode);
        sigProto.setBytes(3, sha256);
        mRequestProto.setProtoBuf(13, sigProto);
    }
}
