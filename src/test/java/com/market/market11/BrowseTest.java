/*
 * Follows browsing from the home screen through the category list to one category's tabbed app
 * list, waiting for each screen's text before asserting on it. positionOf finds rows by substring,
 * and shownOnce checks that an app name appears exactly once on screen and sits in a view that has
 * been given width. Switching to the popular free tab must replace the first tab's list with a
 * different set of apps.
 */
package com.market.market11;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The browse job through the real request path: from the home screen to a category's apps.
 */
public class BrowseTest extends MarketTestCase {

    /**
     * Returns the first row whose item text contains the given text; the test fails with an
     * AssertionError when none does.
     */
    private static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** Whether the tab browser shows the text once, in a row with room for it. */
    private static boolean shownOnce(Activity tabs, String text) {
        // Searches only the first child of the subtree container, but counts the text across the
        // whole screen. A name shown twice, or shown in a view with zero width, makes this false.
        ArrayList<View> views = new ArrayList<View>();
        ((ViewGroup) tabs.findViewById(R.id.subtree_container)).getChildAt(0)
                .findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return Collections.frequency(MarketHost.texts(tabs), text) == 1 && views.size() == 1
                && views.get(0).getWidth() > 0;
    }

    @Test
    public void applicationsListCategoriesAndACategoryListsItsApps() throws Exception {
        Activity home = startApp();
        ListView entries = home.findViewById(R.id.browse_list);
        shadowOf(entries).performItemClick(positionOf(entries,
                home.getString(R.string.assets_text)));

        final Activity categories = MarketHost.follow(home);
        // The categories arrive later, so the test polls for one of them for at most PATIENCE_MS
        // before reading the texts.
        MarketHost.waitFor(() -> MarketHost.texts(categories).contains("Communication"),
                MarketHost.PATIENCE_MS);
        List<String> texts = MarketHost.texts(categories);
        assertTrue(texts.toString(), texts.contains("Tools"));
        assertTrue(texts.contains("Communication"));

        ListView list = categories.findViewById(R.id.list);
        // Opens the first category; the assertions below expect Unit Converter in it and Pocket
        // Notes absent from its first tab.
        shadowOf(list).performItemClick(0);
        final Activity tabs = MarketHost.follow(categories);
        MarketHost.waitFor(() -> MarketHost.texts(tabs).contains("Unit Converter"),
                MarketHost.PATIENCE_MS);
        texts = MarketHost.texts(tabs);
        assertTrue(texts.toString(), shownOnce(tabs, "Unit Converter"));
        assertFalse(texts.contains("Pocket Notes"));

        RadioGroup strip = tabs.findViewById(R.id.button_strip);
        // Clicks each tab whose label equals the popular free apps text; the loop does not stop at
        // the first match.
        for (int i = 0; i < strip.getChildCount(); i++) {
            RadioButton tab = (RadioButton) strip.getChildAt(i);
            if (tab.getText().toString().equals(tabs.getString(R.string.popular_free_apps))) {
                tab.performClick();
            }
        }
        // File Shelf showing up marks the new tab's content as loaded; then each of its apps must
        // appear once, and Quick Mail must not.
        MarketHost.waitFor(() -> MarketHost.texts(tabs).contains("File Shelf"),
                MarketHost.PATIENCE_MS);
        texts = MarketHost.texts(tabs);
        assertTrue(texts.toString(), shownOnce(tabs, "Pocket Notes"));
        assertTrue(shownOnce(tabs, "File Shelf"));
        assertFalse(texts.contains("Quick Mail"));
    }
}
