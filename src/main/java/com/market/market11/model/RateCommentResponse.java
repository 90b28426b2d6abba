package com.market.market11.model;

/**
 * ProtoBuf wrapper for ResponseWrapper,RateCommentResponse. Field numbers are
 * defined by ApiDefs.proto,RateCommentResponse.
 */
public class RateCommentResponse extends BaseResponse {

    public RateCommentResponse() {
        // This wrapper defines no field accessors, so only the base response data is available.
        super(ApiDefsMessageTypes.RATE_COMMENT_RESPONSE_PROTO, 16);
    }

}
