package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioGroup;

import com.market.market11.host.MarketServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Flagging an app as inappropriate from its details screen reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagTest {

    private MarketServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        ServiceLocator.reset();
    }

    @Test
    public void flagFromDetailsReachesTheServer() throws Exception {
        mServer = MarketHost.startServer();
        MarketHost.setUpDevice();
        MarketHost.acceptTos(MarketHost.launch());
        Activity details = MarketHost.openDetails("mail", "Quick Mail");

        details.findViewById(R.id.content_area).findViewWithTag(5).performClick();
        final Activity flag = MarketHost.follow(details);
        MarketHost.waitFor(() -> MarketHost.texts(flag).contains("Quick Mail"),
                MarketHost.PATIENCE_MS);
        ((RadioGroup) flag.findViewById(R.id.flag_options)).check(R.id.id_7f0700c0);
        flag.findViewById(R.id.submit_button).performClick();

        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("flag:mail:2:null"), MarketHost.PATIENCE_MS));
        assertTrue(flag.isFinishing());
    }
}
