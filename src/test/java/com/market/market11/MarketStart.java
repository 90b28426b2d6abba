package com.market.market11;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start of the app, not a test: starts the stand-in API server (with the catalogue that
 * -Dcatalogue=FILE names, or the shipped one), sets up the device's part, launches the
 * launcher activity that the manifest names, accepts the Terms of Service, prints the screen's
 * texts and writes a screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketStart {

    @Test
    public void start() throws Exception {
        // The server starts before anything else, so the app's first requests at launch find it
        // running.
        MarketHost.startServer();
        MarketHost.setUpDevice();
        Activity home = MarketHost.launch();
        // Acceptance runs only when the Terms of Service are not yet accepted; acceptTos returns
        // the activity that follows, and that one is printed and captured.
        if (!TosActivity.isTosAccepted()) {
            home = MarketHost.acceptTos(home);
        }
        System.out.println("== " + home.getClass().getSimpleName());
        for (String text : MarketHost.texts(home)) {
            System.out.println(text);
        }
        MarketHost.screenshot(home, new File("target/screen.png"));
    }
}
