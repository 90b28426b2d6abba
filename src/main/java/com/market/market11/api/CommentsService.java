/*
 * Queues a comments request with a fresh empty CommentsResponse through the inherited addRequest;
 * getCommentResponse later returns the inherited last response cast to CommentsResponse, which
 * throws ClassCastException if it holds another type.
 */
package com.market.market11.api;

import com.market.market11.model.CommentsRequest;
import com.market.market11.model.CommentsResponse;

/**
 * Service used to call into the Market API to get comments.
 */
public class CommentsService extends BaseService {

    public CommentsService(RequestManager requestMgr) {
        super(requestMgr);
    }

    public void queueCommentsRequest(CommentsRequest commentsRequest) {
        CommentsResponse commentsResponse = new CommentsResponse();
        addRequest(commentsRequest, commentsResponse);
    }

    public CommentsResponse getCommentResponse() {
        return (CommentsResponse)mLastResponse;
    }
}
