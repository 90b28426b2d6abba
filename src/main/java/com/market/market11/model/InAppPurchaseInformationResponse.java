package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class InAppPurchaseInformationResponse extends BaseResponse {
    public InAppPurchaseInformationResponse() {
        super(ApiDefsMessageTypes.IN_APP_PURCHASE_INFORMATION_RESPONSE_PROTO, 31);
    }

    /**
     * @return The signed data returned by the server.
     */
    public String getSignedData() {
        // Field 1 is read with no has() check, unlike the restore response, so a response without
        // signed data is not handled here.
        ProtoBuf signedDataProto = mResponseProto.getProtoBuf(1);
        return signedDataProto.getString(1);
    }

    /**
     * @return The signature matching the signed data.
     */
    public String getSignature() {
        ProtoBuf signedDataProto = mResponseProto.getProtoBuf(1);
        return signedDataProto.getString(2);
    }

    /**
     * Returns the number of status bar notifications in the response.
     */
    public int getNumStatusBarNotifications() {
        // Indexes for the notification getters below run from 0 to this count minus one.
        return mResponseProto.getCount(2);
    }

    /**
     * Returns the ticker text of the status bar notification at the given
     * index, or null if it has none.
     */
    public String getTickerText(int index) {
    	ProtoBuf statusBarNotification = mResponseProto.getProtoBuf(2, index);
    	// Each notification field is optional and missing ones come back as null, not an empty
    	// string.
    	return (!statusBarNotification.has(1)) ? null : statusBarNotification.getString(1);
    }

    public String getContentTitle(int index) {
    	ProtoBuf statusBarNotification = mResponseProto.getProtoBuf(2, index);
    	return (!statusBarNotification.has(2)) ? null : statusBarNotification.getString(2);
    }

    public String getContentText(int index) {
    	ProtoBuf statusBarNotification = mResponseProto.getProtoBuf(2, index);
    	return (!statusBarNotification.has(3)) ? null : statusBarNotification.getString(3);
    }
}
