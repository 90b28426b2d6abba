/*
 * Starts the search screen directly with an ACTION_SEARCH intent carrying the query notes, as the
 * search box would. The test then checks that the listed texts include Pocket Notes and leave out
 * Quick Mail.
 */
package com.market.market11;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Searching apps by words, as the search box hands the query to the search screen.
 */
public class SearchTest extends MarketTestCase {

    @Test
    public void searchListsMatchingApps() throws Exception {
        startApp();

        final Activity results = MarketHost.start(SearchAssetListActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "notes")
                        .setClass(RuntimeEnvironment.getApplication(),
                                SearchAssetListActivity.class));
        // Results arrive after the screen starts, so the test waits for the expected title; if it
        // never comes, the assertion below fails and prints the whole text list.
        MarketHost.waitFor(() -> MarketHost.texts(results).contains("Pocket Notes"),
                MarketHost.PATIENCE_MS);
        List<String> texts = MarketHost.texts(results);
        assertTrue(texts.toString(), texts.contains("Pocket Notes"));
        assertFalse(texts.contains("Quick Mail"));
    }
}
