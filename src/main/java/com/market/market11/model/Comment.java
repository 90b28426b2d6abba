/*
 * Wraps a comment proto with typed accessors: body, rating, creator name, creation time and
 * creator id sit in fields 1 to 5, and each has a has-check that tells an absent field from a
 * default value.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

public class Comment {
    ProtoBuf mCommentProto;

    public Comment() {
        mCommentProto = new ProtoBuf(ApiDefsMessageTypes.EXTERNAL_COMMENT_PROTO);
    }

    public Comment(ProtoBuf commentProto) {
        // The type check is an assert, so it runs only when assertions are enabled; otherwise any
        // proto is accepted.
        assert(commentProto.getType().equals(ApiDefsMessageTypes.EXTERNAL_COMMENT_PROTO));
        mCommentProto = commentProto;
    }

    public String getBody() {
        return mCommentProto.getString(1);
    }

    public void setBody(String commentBody) {
        mCommentProto.setString(1, commentBody);
    }

    public boolean hasBody() {
        return mCommentProto.has(1);
    }

    public int getRating() {
        return mCommentProto.getInt(2);
    }

    public void setRating(int rating) {
        mCommentProto.setInt(2, rating);
    }

    public boolean hasRating() {
        return mCommentProto.has(2);
    }

    public String getCreatorName() {
        return mCommentProto.getString(3);
    }

    public boolean hasCreatorName() {
        return mCommentProto.has(3);
    }

    public Long getCreationTime() {
        return mCommentProto.getLong(4);
    }

    public boolean hasCreationTime() {
        return mCommentProto.has(4);
    }

    public String getCreatorId() {
        return mCommentProto.getString(5);
    }

    public boolean hasCreatorId() {
        return mCommentProto.has(5);
    }

    /**
     * Returns the wrapped field itself, so changes made through it show in this object.
     */
    public ProtoBuf getProto() {
        return mCommentProto;
    }
}
