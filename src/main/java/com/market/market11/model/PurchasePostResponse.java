/*
 * Wraps the response to a purchase post, reading fields from the proto that BaseResponse holds.
 * Field 1 is the result code, field 2 the nested purchase info, and fields 3 to 7 the
 * terms-of-service strings. The purchase info wrapper is built on first request and then reused.
 */
package com.market.market11.model;

/**
 * ProtoBuf wrapper for ResponseWrapper,PurchasePostResponse. Contains the
 * result of a purchase request. Field numbers are defined by
 * ApiDefs.proto,PurchasePostResponse.
 */
public class PurchasePostResponse extends BaseResponse {

    /**
     * Built lazily by getPurchaseInfo from field 2; it stays null until that method is first
     * called.
     */
    private PurchaseInfo mPurchaseInfo;

    public PurchasePostResponse() {
        super(ApiDefsMessageTypes.PURCHASE_POST_RESPONSE_PROTO, 6);
    }

    public PurchaseResult getPurchaseResult() {
        // The integer code is mapped by PurchaseResult.fromProtoPurchaseResult, which throws
        // IllegalArgumentException for any code outside 0 to 9.
        return PurchaseResult.fromProtoPurchaseResult(mResponseProto.getInt(1));
    }

    public boolean hasTermsOfServiceUrl() {
        return mResponseProto.has(3);
    }

    public String getTermsOfServiceUrl() {
        return mResponseProto.getString(3);
    }

    public boolean hasTermsOfServiceText() {
        return mResponseProto.has(4);
    }

    public String getTermsOfServiceText() {
        return mResponseProto.getString(4);
    }

    public String getTermsOfServiceCheckboxText() {
        return mResponseProto.getString(6);
    }

    public String getTermsOfServiceHeaderText() {
        return mResponseProto.getString(7);
    }

    public String getTermsOfServiceName() {
        return mResponseProto.getString(5);
    }

    public PurchaseInfo getPurchaseInfo() {
        if (mPurchaseInfo == null) {
            // Caching means later calls return the same PurchaseInfo instance rather than
            // rewrapping field 2.
            mPurchaseInfo = new PurchaseInfo(mResponseProto.getProtoBuf(2));
        }
        return mPurchaseInfo;
    }

    @Override
    public String toString() {
        // The purchase info is always included, so building this string also creates the cached
        // PurchaseInfo.
        String toString = "PurchaseResult=" + getPurchaseResult() + ", " +
                "PurchaseInfo=" + getPurchaseInfo().toString();
        // Terms fields are appended only when present, giving for example "PurchaseResult=OK,
        // PurchaseInfo=..." when neither URL nor text is set.
        if (hasTermsOfServiceUrl()) {
            toString += ", TermsOfServicesUrl=" + getTermsOfServiceUrl();
        }
        if (hasTermsOfServiceText()) {
            toString += ", TermsOfServicesText=" + getTermsOfServiceText();
        }
        return toString;
    }

}
