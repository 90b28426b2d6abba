package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.market.market11.host.MarketServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With direct checkin on, installing an app reports the device's apps to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    private MarketServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("gservices.vending_direct_checkin");
        ServiceLocator.reset();
    }

    @Test
    public void installReportsTheInstalledAppsToTheServer() throws Exception {
        mServer = MarketHost.startServer();
        MarketHost.setUpDevice();
        System.setProperty("gservices.vending_direct_checkin", "true");
        MarketHost.acceptTos(MarketHost.launch());
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));

        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("content_sync:1"), MarketHost.PATIENCE_MS));
    }
}
