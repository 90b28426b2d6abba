package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.market.market11.host.MarketServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box asks the suggestions provider while the user types; with remote suggestions
 * on, the server's app and query suggestions come back.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    private MarketServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("gservices.vending_remote_suggestion_type");
        ServiceLocator.reset();
    }

    @Test
    public void typedTextGetsServerSuggestions() throws Exception {
        mServer = MarketHost.startServer();
        MarketHost.setUpDevice();
        System.setProperty("gservices.vending_remote_suggestion_type", "3");
        MarketHost.acceptTos(MarketHost.launch());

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
