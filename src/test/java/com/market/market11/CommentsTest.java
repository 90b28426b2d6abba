package com.market.market11;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * All comments of an app from its details screen, and a comment rated helpful from its menu.
 */
public class CommentsTest extends MarketTestCase {

    @Test
    public void commentsAreListedAndRatedHelpful() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");

        // The view tagged 10 in the details content opens the screen that follow then starts.
        details.findViewById(R.id.content_area).findViewWithTag(10).performClick();
        final Activity comments = MarketHost.follow(details);
        // Waits for the second comment so both are listed before the checks.
        MarketHost.waitFor(() -> MarketHost.texts(comments).contains("Needs sync."),
                MarketHost.PATIENCE_MS);
        List<String> texts = MarketHost.texts(comments);
        assertTrue(texts.toString(), texts.contains("Simple and quick."));
        assertTrue(texts.contains("Needs sync."));

        // The row's context menu item, as the list builds it for Bob's comment.
        RoboMenuItem helpful = new RoboMenuItem(R.string.comment_is_helpful);
        // The item's intent carries the creator_id of the comment being rated, as the row's menu
        // sets it.
        helpful.setIntent(new Intent().putExtra("creator_id", "bob"));
        comments.onContextItemSelected(helpful);
        // The rating reaches the server in the background, so the write log is polled until the
        // record appears.
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("rate_comment:notes:bob:1"),
                        MarketHost.PATIENCE_MS));
    }
}
