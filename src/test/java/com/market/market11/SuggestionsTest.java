/*
 * Queries the suggestions content provider directly, as the search box does while the user types,
 * with remote suggestions turned on through a gservices system property. It checks that both an
 * app title and the typed text itself come back.
 */
package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box asks the suggestions provider while the user types; with remote suggestions
 * on, the server's app and query suggestions come back.
 */
public class SuggestionsTest extends MarketTestCase {

    @Test
    public void typedTextGetsServerSuggestions() throws Exception {
        // The property is set before the app starts, and the base class clears all gservices.
        // properties after each test so the setting does not leak into others.
        System.setProperty("gservices.vending_remote_suggestion_type", "3");
        startApp();

        // The typed text goes in as a selection argument, not in the URI; suggest_text_1 is the
        // column the search framework shows as a suggestion's main line.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + SuggestionsProvider.AUTHORITY
                        + "/search_suggest_query"), null, " ? ", new String[] {"Poc"}, null);
        List<String> suggestions = new ArrayList<String>();
        int text = cursor.getColumnIndexOrThrow("suggest_text_1");
        while (cursor.moveToNext()) {
            suggestions.add(cursor.getString(text));
        }
        cursor.close();
        assertTrue(suggestions.toString(), suggestions.contains("Pocket Notes"));
        assertTrue(suggestions.contains("Poc"));
    }
}
