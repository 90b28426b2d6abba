/*
 * Supplies search suggestions, mixing the recent queries stored by SearchRecentSuggestionsProvider
 * with server suggestions according to a server-configured type. For the app's own search, type 0
 * returns history only, and other types put history rows first, then server rows, in one
 * MergeCursor. When the second-to-last path segment contains "suggest.qsb", only server
 * suggestions are returned, and only for types 1 or 3; otherwise the result is null.
 * getSuggestions runs a blocking server request and returns its response even when the request
 * fails.
 */
package com.market.market11;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.market.market11.api.ApiException;
import com.market.market11.api.QuerySuggestionService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.QuerySuggestionRequest;
import com.market.market11.model.QuerySuggestionResponse;

import java.io.IOException;
import java.util.List;

/**
 * Provides search suggestions
 */
public class SuggestionsProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.market.market11.SuggestionsProvider";

    public SuggestionsProvider() {
        // Query mode stores only the query text for recent-history entries.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The typed text arrives as the first selection argument. A null or empty query returns
        // null, so not even history is shown.
        String query = selectionArgs[0];
        if (query == null || query.isEmpty()) {
            return null;
        }

        Cursor cursor = null;
        int querySuggestionType = VendingGservicesKeys.VENDING_REMOTE_SUGGESTION_TYPE.get();
        List<String> uriPath = uri.getPathSegments();
        // For example, segments ending in "suggest.qsb" and a query segment mark a global-search
        // request.
        boolean isQsbSuggestion = uriPath.size() >= 2 && uriPath.get(uriPath.size() - 2)
                .contains("suggest.qsb");

        if (!isQsbSuggestion) {
            if (querySuggestionType != 0) {
                QuerySuggestionResponse suggestions = getSuggestions(query, querySuggestionType);
                // The adapter presents the history rows in the same column layout as the server
                // rows, so the two can be merged into one cursor.
                Cursor historyCursor =
                        new QuerySuggestionResponse.HistoryCursorAdapter(super.query(uri, projection, selection,
                                        selectionArgs, sortOrder));

                // Zip together the history cursor and the search suggestions cursor (order
                // is important!)
                Cursor[] cursors = { historyCursor , suggestions.getCursor()};
                cursor = new MergeCursor(cursors);
            } else {
                cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } else {
            // For Global Search, we only send the search suggestions if the suggestion
            // type is 1 or 3.
            if (querySuggestionType == 1
                    || querySuggestionType == 3) {
                // Global search always asks for type 1, which getSuggestions sends as request type
                // 0.
                QuerySuggestionResponse suggestions = getSuggestions(query, 1);
                cursor = suggestions.getCursor();
            }
        }

        return cursor;
    }

    /** Makes a synch call to get search suggestions from server */
    private QuerySuggestionResponse getSuggestions(String query, int type) {
        // Builds a fresh RequestManager on each call, so every suggestion query is its own
        // blocking network round trip on the calling thread.
        RequestManager requestManager = new RequestManager(
                ServiceLocator.getVendingApplication().getApiClientContext(),
                ServiceLocator.getGoogleHttpClient(),
                ServiceLocator.getCacheManager());
        QuerySuggestionService suggestionService = new QuerySuggestionService(requestManager);
        QuerySuggestionRequest querySuggestionRequest = new QuerySuggestionRequest();

        int suggestionType;
        // Maps the configured type to a request type: 1 becomes 0, 2 becomes 1, and 3 or any other
        // value becomes 2.
        switch (type) {
            case 1:
                suggestionType = 0;
                break;
            case 2:
                suggestionType = 1;
                break;
            case 3:
                // Fall-through
            default:
                suggestionType = 2;
                break;
        }

        querySuggestionRequest.setQuery(query).setRequestType(suggestionType);

        // Queuing only registers the request; doRequests performs it. Any ApiException or
        // IOException is swallowed, and the response object is returned either way.
        QuerySuggestionResponse querySuggestionResponse =
                suggestionService.queueSuggestionRequest(querySuggestionRequest);
        try {
            requestManager.doRequests();
        } catch (ApiException e) {
            // We cannot do anything about this exception now.
        } catch (IOException e) {
            // We cannot do anything about this exception now.
        }

        return querySuggestionResponse;
    }

}
