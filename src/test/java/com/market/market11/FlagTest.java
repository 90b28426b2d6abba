/*
 * Drives the app from an app's details screen to its flag screen. One test submits a flag and
 * waits for the test server to record the matching write. The other sets a system property before
 * launch and checks that only the content-rating option is hidden.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import com.market.market11.model.ModifyCommentRequest.FlagType;

import org.junit.Test;

/**
 * Flagging an app as inappropriate from its details screen reaches the server.
 */
public class FlagTest extends MarketTestCase {

    @Test
    public void flagFromDetailsReachesTheServer() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("mail", "Quick Mail");

        // Clicks the view tagged 5 inside the content area, and follow returns the activity that
        // this click opens.
        details.findViewById(R.id.content_area).findViewWithTag(5).performClick();
        final Activity flag = MarketHost.follow(details);
        // Waits for the app title on the flag screen before checking an option.
        MarketHost.waitFor(() -> MarketHost.texts(flag).contains("Quick Mail"),
                MarketHost.PATIENCE_MS);
        ((RadioGroup) flag.findViewById(R.id.flag_options)).check(R.id.id_7f0700c0);
        flag.findViewById(R.id.submit_button).performClick();

        // The recorded writes serve as the failure message, so a missing entry shows what the
        // server did receive.
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("flag:mail:2:null"), MarketHost.PATIENCE_MS));
        assertTrue(flag.isFinishing());
    }

    @Test
    public void hidingContentRatingHidesOnlyItsFlagOption() throws Exception {
        // Set before startApp so the property is already in place when the app starts.
        System.setProperty("gservices.vending_hide_content_rating", "true");
        startApp();
        Activity details = MarketHost.openDetails("mail", "Quick Mail");

        details.findViewById(R.id.content_area).findViewWithTag(5).performClick();
        Activity flag = MarketHost.follow(details);

        // The radio buttons are looked up through each flag type's own id.
        assertEquals(View.GONE, flag.findViewById(
                FlagType.IMPROPER_CONTENT_RATING.flagRadioButtonId()).getVisibility());
        assertEquals(View.VISIBLE, flag.findViewById(
                FlagType.OTHER_OBJECTION.flagRadioButtonId()).getVisibility());
    }
}
