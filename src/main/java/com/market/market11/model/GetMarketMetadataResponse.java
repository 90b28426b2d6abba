package com.market.market11.model;

public class GetMarketMetadataResponse extends BaseResponse {
    public GetMarketMetadataResponse() {
        super(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO, 18);
    }

    /**
     * @return The latest client version code as an int.
     */
    public int getLatestClientVersionCode() {
        // Field 1 is read without a has() check, so this relies on the server always sending it.
        return mResponseProto.getInt(1);
    }

    /**
     * @return The URL for downloading the latest client.
     */
    public String getLatestClientUrl() {
        return mResponseProto.getString(2);
    }

    /**
     * @return True if purchasing paid applications is enabled.
     */
    public boolean getPaidAppsEnabled() {
        // Absent boolean fields read as false rather than failing, which holds for all the flag
        // getters here.
        return mResponseProto.has(3) && mResponseProto.getBool(3);
    }
    
    /**
     * @return True if in-app billing parameters are contained in the response.
     */
    public boolean hasBillingParameters() {
        return mResponseProto.has(4);
    }

    /**
     * @return A set of billing parameters to use when making requests for
     *         in-app purchases.
     */
    public BillingParameter.BillingParameterSet getBillingParameters() {
        // The whole response proto is handed over; callers should check hasBillingParameters
        // first.
        return new BillingParameter.BillingParameterSet(mResponseProto);
    }

    /**
     * @return True if posting comments is enabled.
     */
    public boolean getCommentPostEnabled() {
        return mResponseProto.has(5) && mResponseProto.getBool(5);
    }

    /**
     * @return True if billing event logging is enabled.
     */
    public boolean getBillingEventsEnabled() {
        return mResponseProto.has(6) && mResponseProto.getBool(6);
    }

    /**
     * @return True if in-app billing is enabled.
     */
    public boolean getInAppBillingEnabled() {
        // In-app billing uses field 8 while the warning message uses field 7, so the field numbers
        // are not in getter order.
        return mResponseProto.has(8) && mResponseProto.getBool(8);
    }

    /**
     * @return The warning message for the device, if there is one.
     */
    public String getWarningMessage() {
        // Returns null rather than an empty string when the server sends no warning.
        return mResponseProto.has(7) ? mResponseProto.getString(7) : null;
    }
}
