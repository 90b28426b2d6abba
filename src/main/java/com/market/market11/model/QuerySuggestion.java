/*
 * Wraps a single query-suggestion proto and reads its query string from field 1.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Represents a QuerySuggestion
 */
public class QuerySuggestion {
    protected ProtoBuf mSuggestionProto;

    /**
     * The proto is kept by reference, so getQuery reflects its current contents.
     */
    public QuerySuggestion(ProtoBuf suggestionProto) {
        mSuggestionProto = suggestionProto;
    }

    public String getQuery() {
        return mSuggestionProto.getString(1);
    }

}
