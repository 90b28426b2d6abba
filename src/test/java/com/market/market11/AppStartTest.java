/*
 * Walks the first launch end to end. The launched activity is AssetBrowserActivity, and accepting
 * the terms leads to a home screen listing applications and games. Clicking the applications row
 * must start an intent that the package manager resolves to CategoriesWithAppsListActivity, with
 * the applications MIME type.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

/**
 * The app starts as a user starts it, from the launcher through the Terms of Service to the
 * home screen.
 */
public class AppStartTest extends MarketTestCase {

    @Test
    public void launcherLeadsThroughTermsToHomeAndApplications() throws Exception {
        Activity first = MarketHost.launch();
        assertTrue(first instanceof AssetBrowserActivity);
        Activity home = MarketHost.acceptTos(first);
        assertTrue(TosActivity.isTosAccepted());

        List<String> texts = MarketHost.texts(home);
        String applications = home.getString(R.string.assets_text);
        assertTrue(texts.toString(), texts.contains(applications));
        assertTrue(texts.contains(home.getString(R.string.game_text)));

        ListView entries = home.findViewById(R.id.browse_list);
        int position = 0;
        // Finds the row whose item equals the applications label exactly.
        while (!applications.equals(entries.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(entries).performItemClick(position);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Resolves the intent the way the system would, so the check holds whether the intent
        // names its class or only its type.
        assertEquals(CategoriesWithAppsListActivity.class.getName(),
                home.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals("vnd.android.cursor.dir/vending_applications", next.getType());
    }
}
