/*
 * Queues comment edits by pairing each ModifyCommentRequest with a new ModifyCommentResponse
 * through addRequest.
 */
package com.market.market11.api;

import com.market.market11.model.ModifyCommentRequest;

public class ModifyCommentService extends BaseService {

    public ModifyCommentService(RequestManager requestMgr) {
        super(requestMgr);
    }

    /**
     * Returns nothing and this class has no getter, so callers get no handle on the response here.
     */
    public void queueModifyComment(ModifyCommentRequest commentsRequest) {
        ModifyCommentResponse commentsResponse = new ModifyCommentResponse();
        addRequest(commentsRequest, commentsResponse);
    }
}
