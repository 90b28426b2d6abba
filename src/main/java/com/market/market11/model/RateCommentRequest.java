/*
 * Builds a request that rates a comment, setting the asset id in field 1, the creator id in field
 * 2 and the rating code in field 3.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for Request. Rates a comment for a specified application.
 * Application is identified by asset id, the comment by its creator id.
 */
public class RateCommentRequest extends BaseRequest {

    /**
     * Each rating carries the integer written to the wire: SPAM 0, HELPFUL 1, NOT_HELPFUL 2.
     */
    public enum CommentRating {
        SPAM(0), HELPFUL(1), NOT_HELPFUL(2);

        private int mValue;

        public int getRpcId() {
            return mValue;
        }

        private CommentRating(int value) {
            mValue = value;
        }
    }

    public RateCommentRequest() {
        super(17);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.RATE_COMMENT_REQUEST_PROTO);
    }

    /**
     * Each setter rejects null with IllegalArgumentException before touching the proto, so a
     * failed call leaves the field unchanged.
     */
    public void setAssetId(String assetId) {
        if (assetId == null) {
            throw new IllegalArgumentException("Asset ID cannot be null");
        }
        mRequestProto.setString(1, assetId);
    }

    public void setCreatorId(String creatorId) {
        if (creatorId == null) {
            throw new IllegalArgumentException("Creator ID cannot be null");
        }
        mRequestProto.setString(2, creatorId);
    }

    public void setCommentRating(CommentRating rating) {
        if (rating == null) {
            throw new IllegalArgumentException("rating cannot be null");
        }
        mRequestProto.setInt(3, rating.getRpcId());
    }

}
