package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/**
 * With direct checkin on, installing an app reports the device's apps to the server.
 */
public class CheckinTest extends MarketTestCase {

    @Test
    public void installReportsTheInstalledAppsToTheServer() throws Exception {
        // Set before startApp so the flag is in place when the app starts.
        System.setProperty("gservices.vending_direct_checkin", "true");
        startApp();
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));

        // The report is sent in the background, so the write log is polled rather than checked
        // once.
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("content_sync:1"), MarketHost.PATIENCE_MS));
    }
}
