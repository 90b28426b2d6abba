/*
 * Rates one comment, identified by asset and creator, as a background request. It builds a
 * RateCommentRequest, queues it on a RateCommentService and runs the queued requests at once. It
 * then drops the cached comment responses for that asset; failures are only logged.
 */
package com.market.market11;

import com.market.market11.api.ApiException;
import com.market.market11.api.RateCommentService;
import com.market.market11.api.RequestManager;
import com.market.market11.model.RateCommentRequest;
import com.market.market11.util.CommentUtil;
import com.market.market11.util.Log;

import java.io.IOException;

public class AsynchRateCommentRequest implements AsynchRequestRunner.ManagedAsynchRequest {

    private final String mAssetId;
    private final String mCreatorId;
    private final RateCommentRequest.CommentRating mCommentRating;

    public AsynchRateCommentRequest(String assetId, String creatorId,
            RateCommentRequest.CommentRating commentRating) {
        mAssetId = assetId;
        mCreatorId = creatorId;
        mCommentRating = commentRating;
    }

    @Override
    public void doRequest(RequestManager requestManager) throws ApiException, IOException {
        RateCommentRequest request = new RateCommentRequest();
        request.setAssetId(mAssetId);
        request.setCreatorId(mCreatorId);
        request.setCommentRating(mCommentRating);

        RateCommentService rateCommentService = new RateCommentService(requestManager);
        rateCommentService.queueRateComment(request);
        requestManager.doRequests();
        // Reached only when doRequests returns without throwing, so a failed rating leaves the
        // cached comments in place.
        CommentUtil.invalidateCachedCommentsResponses(mAssetId, false);
    }

    @Override
    public void onException(Throwable error) {
        // Only logged: no retry and no user-visible error here.
        Log.d("Failed to rate comment on %s by user %s: %s", mAssetId, mCreatorId, error);
    }
}
