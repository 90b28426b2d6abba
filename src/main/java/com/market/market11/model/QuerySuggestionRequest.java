/*
 * Builds a suggestion request by writing the query text into field 1 and an integer suggestion
 * kind into field 2. Both setters return this, so the calls can be chained.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * ProtoBuf wrapper for QuerySuggestionRequest. Field numbers are defined by
 * ApiDefs.proto,QuerySuggestionRequest.
 */
public class QuerySuggestionRequest extends BaseRequest {

    public QuerySuggestionRequest() {
        super(25);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.QUERY_SUGGESTION_REQUEST_PROTO);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.SUGGEST_REQUEST;
    }

    public QuerySuggestionRequest setQuery(String query) {
        mRequestProto.setString(1, query);
        return this;
    }


    /**
     * This writes proto field 2 only and has no effect on getRequestType, which always reports
     * SUGGEST_REQUEST.
     */
    public QuerySuggestionRequest setRequestType(int type) {
        mRequestProto.setInt(2, type);
        return this;
    }
}
