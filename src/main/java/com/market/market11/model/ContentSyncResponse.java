/*
 * Content sync reply exposing one value, the count of available updates from field 1.
 */
package com.market.market11.model;

public class ContentSyncResponse extends BaseResponse {
    public ContentSyncResponse() {
        super(ApiDefsMessageTypes.CONTENT_SYNC_RESPONSE_PROTO, 8);
    }

    public int getNumUpdatesAvailable() {
        return mResponseProto.getInt(1);
    }
}
