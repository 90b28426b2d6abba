/*
 * Opens settings from the home screen's menu, turns update notifications off with the spinner and
 * picks a content rating from a dialog, checking each choice against VendingPreferences. Launching
 * again runs the start-up sync, after which the server's write log must hold the chosen rating.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.market.market11.util.VendingPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings from the menu: update notifications turned off, and a content rating chosen, which
 * the next start-up sync sends to the server.
 */
public class SettingsTest extends MarketTestCase {

    @Test
    public void notificationChoiceIsKeptAndContentRatingReachesTheServer() throws Exception {
        Activity home = startApp();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Activity settings = MarketHost.follow(home);

        ((Spinner) settings.findViewById(R.id.notifications_spinner)).setSelection(1);
        // Selecting position 1 of the notifications spinner is what turns NOTIFY_UPDATES off;
        // settling lets the change take effect before the preference is read.
        MarketHost.settle(settings);
        assertFalse(VendingPreferences.NOTIFY_UPDATES.get());

        settings.findViewById(R.id.select_maturity_level).performClick();
        MarketHost.settle(settings);
        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second item of the maturity list is stored as content rating 3, the same value the
        // server must later receive.
        shadowOf(levels).clickOnItem(1);
        levels.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MarketHost.settle(settings);
        assertEquals(Integer.valueOf(3), VendingPreferences.CONTENT_RATING.get());

        // The new launch is what sends content_rating to the server; the test waits for that write
        // instead of checking once.
        MarketHost.launch();
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("content_rating:3"), MarketHost.PATIENCE_MS));
    }
}
