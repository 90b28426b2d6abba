package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * 
 * The Purchase Post Request. The information included here is derived from the
 * Purchase Info message in a Purchase Form Request
 */
public class PurchasePostRequest extends BaseRequest {

	// Card and account numbers are kept here as Strings rather than in the request proto.
	private String mBankAccount;
	/**
	 * These values never go into the request proto; getCreditCard passes the number and CVC back
	 * in alongside the stored card group.
	 */
	private String mCcNumber;
	private String mCvc;
	private String mRoutingNumber;

    public PurchasePostRequest() {
        super(7);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.PURCHASE_POST_REQUEST_PROTO);
    }

    /**
     * Simple constructor that sets only the auth token and asset id.
     * No billing information is set.
     * 
     * @param gaiaAuthToken The Gaia Auth Token of the account making the request
     * @param assetId The AssetId that is going to be paid for
     */
    public PurchasePostRequest(final String gaiaAuthToken, final String assetId) {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
    }

    /**
     * Constructor for purchasing assets with an existing billing instrument id.
     * 
     * @param gaiaAuthToken The Gaia Auth Token of the account making the request
     * @param assetId The AssetId that is going to be paid for
     * @param transactionId
     * @param cbInstrumentKey
     */
    public PurchasePostRequest(final String gaiaAuthToken, final String assetId,
    		final String transactionId, final String cbInstrumentKey) {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        setTransactionId(transactionId);
        setBillingInstrumentId(cbInstrumentKey);
    }

    /**
	 * Create a purchase request with credit card info.
	 * 
	 * @param gaiaAuthToken
	 * @param assetId
	 * @param transactionId
	 * @param cc
	 */
	public PurchasePostRequest(final String gaiaAuthToken, final String assetId,
			final String transactionId, final CreditCard cc) {
		this();
		setGaiaAuthToken(gaiaAuthToken);
		setAssetId(assetId);
		// A null transaction id leaves field 3 unset rather than writing null.
		if (transactionId != null) {
			setTransactionId(transactionId);
		}
		setCreditCard(cc);
	}

	/**
	 * Create a purchase request with debit card info.
	 * 
	 * @param gaiaAuthToken
	 * @param assetId
	 * @param transactionId
	 * @param dc
	 */
	public PurchasePostRequest(final String gaiaAuthToken, final String assetId,
			final String transactionId, final DebitCard dc) {
		this();
		setGaiaAuthToken(gaiaAuthToken);
		setAssetId(assetId);
		if (transactionId != null) {
			setTransactionId(transactionId);
		}
		setDebitCard(dc);
	}
	
	/**
     * Simple constructor for purchasing assets using Carrier Billing.
     * 
     * @param gaiaAuthToken The Gaia Auth Token of the account making the request
     * @param assetId The AssetId that is going to be paid for
     * @param transactionId
     * @param cbInstrument
     */
    public PurchasePostRequest(final String gaiaAuthToken, final String assetId,
    		final String transactionId, final CarrierBillingInstrument cbInstrument) {
        this();
        setGaiaAuthToken(gaiaAuthToken);
        setAssetId(assetId);
        if (transactionId != null) {
        	setTransactionId(transactionId);
        }
        setCarrierBillingInstrument(cbInstrument);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest.RequestType getRequestType() {
        return BaseRequest.RequestType.BILLING_REQUEST;
    }

	public CreditCard getCreditCard() {
		if (mRequestProto.has(4)) {
			ProtoBuf biInfoBuf = mRequestProto.getProtoBuf(4);
			if (biInfoBuf.has(6)) {
				ProtoBuf ccInfoBuf = biInfoBuf.getProtoBuf(6);
				// Rebuilds the card from the proto plus the separately kept number and CVC, so it
				// returns null unless setCreditCard filled field 4 group 6.
				return new CreditCard(ccInfoBuf, mCcNumber, mCvc);
			}
		}
		return null;
	}

	public void setCarrierBillingInstrumentKey(LocalBillingData localBillingData) {
		mRequestProto.setString(8, localBillingData.getSimIdentifier());
	}

	public void setGaiaAuthToken(String gaiaAuthToken) {
		mRequestProto.setString(1, gaiaAuthToken);
	}

	public void setAssetId(String assetId) {
		mRequestProto.setString(2, assetId);
	}

	public void setTransactionId(String transactionId) {
		mRequestProto.setString(3, transactionId);
	}

	public void setCreditCard(CreditCard cc) {
		// Each billing setter creates a fresh group 4 and sets it, so only the last setter called
		// decides the billing info.
		ProtoBuf biInfoBuf = mRequestProto.createGroup(4);
		mRequestProto.setProtoBuf(4, biInfoBuf);
		ProtoBuf ccBuf = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_CREDIT_CARD);
		biInfoBuf.setProtoBuf(6, ccBuf);
		ccBuf.setString(2, cc.getLastDigits());
		// The card type is sent by enum name, so renaming a constant changes what is sent.
		ccBuf.setString(1, cc.getCardType().name());
		ccBuf.setInt(3, cc.getExpirationYear());
		ccBuf.setInt(4, cc.getExpirationMonth());
		ccBuf.setString(5, cc.getPersonName());
		ccBuf.setString(13, cc.getPhone());
		ccBuf.setBool(8, cc.isDefault());

		Address address = cc.getAddress();
		// cc.getAddress() must be non-null; its fields are read without checks.
		ccBuf.setString(9, address.getAddress1());
		ccBuf.setString(10, address.getAddress2());
		ccBuf.setString(11, address.getCity());
		ccBuf.setString(12, address.getState());
		ccBuf.setString(6, address.getCountryCode().toString());
		ccBuf.setString(7, address.getPostalCode());

		mCcNumber = cc.getNumber();
		mCvc = cc.getCVC();
	}

	/**
	 * Uses the credit-card proto type but sets no card type or expiry; bank account and routing
	 * number are kept only on this object.
	 */
	public void setDebitCard(DebitCard dc) {
		ProtoBuf biInfoBuf = mRequestProto.createGroup(4);
		mRequestProto.setProtoBuf(4, biInfoBuf);
		
		ProtoBuf dcBuf = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_CREDIT_CARD);
		biInfoBuf.setProtoBuf(6, dcBuf);
		dcBuf.setString(2, dc.getLastDigits());
		dcBuf.setString(5, dc.getPersonName());
		dcBuf.setString(13, dc.getPhone());
		dcBuf.setBool(8, dc.isDefault());
		
		Address address = dc.getAddress();
		dcBuf.setString(9, address.getAddress1());
		dcBuf.setString(10, address.getAddress2());
		dcBuf.setString(11, address.getCity());
		dcBuf.setString(12, address.getState());
		dcBuf.setString(6, address.getCountryCode().toString());
		dcBuf.setString(7, address.getPostalCode());
		
		mBankAccount = dc.getBankAccount();
		mRoutingNumber = dc.getRoutingNumber();
	}

	private void setCarrierBillingInstrument(CarrierBillingInstrument cbInstrument) {
		ProtoBuf biInfoBuf = mRequestProto.createGroup(4);
		mRequestProto.setProtoBuf(4, biInfoBuf);
		biInfoBuf.setProtoBuf(9, cbInstrument.getProto());
	}

	public void setBillingInstrumentId(String billingInstrumentId) {
		ProtoBuf biInfoBuf = mRequestProto.createGroup(4);
		mRequestProto.setProtoBuf(4, biInfoBuf);
		biInfoBuf.setString(5, billingInstrumentId);
	}

	public void setTosAccepted(boolean value) {
		mRequestProto.setBool(7, value);
	}

	/**
	 * Sets the type of AssetId.
	 * @param productType the product type
	 */
	public void setProductType(PurchaseInfo.ProductType productType) {
		mRequestProto.setInt(12, productType.getValue());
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
