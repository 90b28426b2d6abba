/*
 * Queues search-suggestion requests and returns the fresh QuerySuggestionResponse registered with
 * addRequest, so callers keep their own handle instead of reading mLastResponse.
 */
package com.market.market11.api;

import com.market.market11.model.QuerySuggestionRequest;
import com.market.market11.model.QuerySuggestionResponse;

public class QuerySuggestionService extends BaseService {

    public QuerySuggestionService(RequestManager requestMgr) {
        super(requestMgr);
    }

    /**
     * Only delegates to BaseService.onResponse, adding no behaviour of its own.
     */
    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean responseFromCache) {
        super.onResponse(request, responseFromCache);
    }

    public QuerySuggestionResponse queueSuggestionRequest(QuerySuggestionRequest suggestionRequest) {
        QuerySuggestionResponse response = new QuerySuggestionResponse();
        addRequest(suggestionRequest, response);

        return response;
    }
}
