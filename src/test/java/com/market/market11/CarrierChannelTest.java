/*
 * Opens the third row of the home screen's browse list and starts the screen that the click
 * launched. It waits until that screen shows Sudoku Square, then checks that it lists Quick Mail,
 * leaves out Pocket Notes and the loading text, and has a drawable in its carrier banner.
 */
package com.market.market11;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

/**
 * Carrier picks: the carrier's banner over just the carrier's apps.
 */
public class CarrierChannelTest extends MarketTestCase {

    @Test
    public void carrierPicksShowTheBannerAndOnlyTheCarriersApps() throws Exception {
        Activity home = startApp();
        ListView entries = home.findViewById(R.id.browse_list);
        // Position 2 is the third row; the click records a started intent on the home activity,
        // which follow then starts as the system would.
        shadowOf(entries).performItemClick(2);
        final Activity picks = MarketHost.follow(home);
        MarketHost.waitFor(() -> MarketHost.texts(picks).contains("Sudoku Square"),
                MarketHost.PATIENCE_MS);

        List<String> texts = MarketHost.texts(picks);
        assertTrue(texts.toString(), texts.contains("Quick Mail"));
        assertTrue(texts.contains("Sudoku Square"));
        assertFalse(texts.contains("Pocket Notes"));
        assertFalse(texts.contains(picks.getString(R.string.loading)));
        assertNotNull(((ImageView) picks.findViewById(R.id.carrier_banner)).getDrawable());
    }
}
