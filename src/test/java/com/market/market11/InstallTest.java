package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Installing a free app from its details screen, through the device's downloads and package
 * installer.
 */
public class InstallTest extends MarketTestCase {

    @Test
    public void installingAFreeAppEndsInstalled() throws Exception {
        startApp();

        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));

        assertEquals(3, details.getPackageManager().getPackageInfo("com.example.notes", 0)
                .versionCode);
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, LocalAsset.getById("notes").getState());
        assertTrue(mServer.getWrites().contains("get_asset:notes"));

        Activity again = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.texts(again).contains(again.getString(R.string.string_7f06009c)));

        final Activity downloads = MarketHost.start(MyDownloadsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDownloadsActivity.class));
        MarketHost.waitFor(() -> MarketHost.texts(downloads).contains("Pocket Notes"),
                MarketHost.PATIENCE_MS);
        assertTrue(MarketHost.texts(downloads).contains(
                downloads.getString(R.string.state_installed)));
    }
}
