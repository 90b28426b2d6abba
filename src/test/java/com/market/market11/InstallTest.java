/*
 * Installs Pocket Notes from its details screen, then checks the installed version code, the local
 * asset state and the server's get_asset write. Reopened details show the string_7f06009c text,
 * and the positive button starts the package's Main activity. Three tagged views start dial, web
 * and mail intents. Finally, the downloads screen lists the app as installed.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Installing a free app from its details screen, through the device's downloads and package
 * installer; then the installed app opens, and its developer's contacts start mail, web, dial.
 */
public class InstallTest extends MarketTestCase {

    @Test
    public void installingAFreeAppEndsInstalled() throws Exception {
        startApp();

        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));

        // The host installs packages at the server's version code, so 3 is the catalogue's value
        // for this package.
        assertEquals(3, details.getPackageManager().getPackageInfo("com.example.notes", 0)
                .versionCode);
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, LocalAsset.getById("notes").getState());
        assertTrue(mServer.getWrites().contains("get_asset:notes"));

        Activity again = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.texts(again).contains(again.getString(R.string.string_7f06009c)));
        again.findViewById(R.id.positive_button).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"),
                shadowOf(again).getNextStartedActivity().getComponent());
        View content = again.findViewById(R.id.content_area);
        // The tags are clicked in this order, and each click records a started intent on the
        // activity's shadow.
        for (int request : new int[] {6, 15, 16}) {
            content.findViewWithTag(request).performClick();
        }
        // The last started comes first.
        for (String contact : new String[] {"tel:+15550100", "http://notes.example.com/",
                "mailto:notes@example.com"}) {
            // Uri.decode undoes any percent-encoding in the data string before the comparison.
            assertEquals(contact,
                    Uri.decode(shadowOf(again).getNextStartedActivity().getDataString()));
        }

        final Activity downloads = MarketHost.start(MyDownloadsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDownloadsActivity.class));
        MarketHost.waitFor(() -> MarketHost.texts(downloads).contains("Pocket Notes"),
                MarketHost.PATIENCE_MS);
        assertTrue(MarketHost.texts(downloads).contains(
                downloads.getString(R.string.state_installed)));
    }
}
