/*
 * Reads a comments reply: repeated field 1 holds the page of comments, field 2 the total count,
 * field 3 an optional self comment; each access wraps the proto in a new Comment.
 */
package com.market.market11.model;

public class CommentsResponse extends BaseResponse {
    public CommentsResponse() {
        super(ApiDefsMessageTypes.COMMENTS_RESPONSE_PROTO, 4);
    }

    public int getNumComments() {
        return mResponseProto.getCount(1);
    }

    public Comment getComment(int index) {
        return new Comment(mResponseProto.getProtoBuf(1, index));
    }

    public boolean hasSelfComment() {
        return mResponseProto.has(3);
    }

    public Comment getSelfComment() {
        return new Comment(mResponseProto.getProtoBuf(3));
    }

    public long getNumTotalComments() {
        return mResponseProto.getLong(2);
    }
}
