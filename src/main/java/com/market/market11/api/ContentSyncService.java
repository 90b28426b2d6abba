/*
 * Queues a content sync request with a fresh empty ContentSyncResponse through the inherited
 * addRequest; getContentSyncResponse returns the inherited last response cast to that type,
 * throwing ClassCastException if it holds another kind.
 */
package com.market.market11.api;

import com.market.market11.model.ContentSyncRequest;
import com.market.market11.model.ContentSyncResponse;

/**
 * Service used to call into the Market API to sync content.
 */
public class ContentSyncService extends BaseService {

    public ContentSyncService(RequestManager requestManager) {
        super(requestManager);
    }

    public void queueContentSync(ContentSyncRequest contentSyncRequest) {
        ContentSyncResponse contentSyncResponse = new ContentSyncResponse();
        addRequest(contentSyncRequest, contentSyncResponse);
    }

    public ContentSyncResponse getContentSyncResponse() {
        return (ContentSyncResponse) mLastResponse;
    }

}
