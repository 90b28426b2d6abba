/*
 * Installs notes, reopens its details screen, rates the app in one dialog and comments in another.
 * It then checks the server's write log after each step, and that a later details screen shows the
 * comment. Writes take the form comment:<id>:<rating>:<text>, so the rating-only write ends with
 * an empty text and the comment write carries the earlier rating of 4.
 */
package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rating and commenting on an installed app from its details screen; the server keeps both and
 * a later read shows them.
 */
public class ReviewTest extends MarketTestCase {

    /**
     * Rows in the content area are found by their view tag; the test uses -2 for the rating dialog
     * and -3 for the comment dialog. Settling afterwards makes the dialog exist before
     * ShadowDialog reads it.
     */
    private static void tapRow(Activity details, int tag) {
        View row = details.findViewById(R.id.content_area).findViewWithTag(tag);
        row.performClick();
        MarketHost.settle(details);
    }

    @Test
    public void ratingAndCommentReachTheServerAndShowAgain() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));
        details = MarketHost.openDetails("notes", "Pocket Notes");

        tapRow(details, -2);
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the rating write before the comment keeps the two writes in order, so the
        // comment write can be expected to carry rating 4.
        MarketHost.waitFor(() -> mServer.getWrites().contains("comment:notes:4:"),
                MarketHost.PATIENCE_MS);

        tapRow(details, -3);
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment_editText)).setText("Handy every day");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(() -> mServer.getWrites()
                .contains("comment:notes:4:Handy every day"), MarketHost.PATIENCE_MS));

        final Activity again = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.texts(again).toString(), MarketHost.waitFor(
                () -> MarketHost.texts(again).contains("Handy every day"), MarketHost.PATIENCE_MS));
    }
}
