package com.market.market11;

import android.app.Activity;

import com.market.market11.host.MarketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a new device: the stand-in API server running with the shipped catalogue and
 * the device's part set up. The app starts when the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTestCase {

    protected MarketServer mServer;

    @Before
    public void setUpServerAndDevice() throws Exception {
        mServer = MarketHost.startServer();
        MarketHost.setUpDevice();
    }

    @After
    public void tearDownServerAndDevice() {
        mServer.stop();
        // Tests steer the app through gservices.* system properties, so clearing them here keeps
        // one test's settings out of the next.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("gservices.")) {
                System.clearProperty(name);
            }
        }
        // The locator is reset so the next test does not start with this test's objects.
        ServiceLocator.reset();
    }

    /** The user starts the app from the launcher and accepts the Terms of Service. */
    protected static Activity startApp() throws Exception {
        // Unlike MarketStart, this always accepts the Terms of Service, because every test starts
        // on a new device.
        return MarketHost.acceptTos(MarketHost.launch());
    }
}
