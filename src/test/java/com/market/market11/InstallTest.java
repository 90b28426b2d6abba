package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.market.market11.host.MarketServer;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Installing a free app from its details screen, through the device's downloads and package
 * installer.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private MarketServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        ServiceLocator.reset();
    }

    private static Activity openDetails(String assetId) {
        final Activity details = MarketHost.start(AssetInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + assetId))
                        .setClass(RuntimeEnvironment.getApplication(), AssetInfoActivity.class));
        MarketHost.waitFor(() -> MarketHost.texts(details).contains("Pocket Notes"), 10000);
        MarketHost.settle(details);
        return details;
    }

    @Test
    public void installingAFreeAppEndsInstalled() throws Exception {
        mServer = MarketHost.startServer();
        MarketHost.setUpDevice();
        MarketHost.setUpDownloads();
        MarketHost.acceptTos(MarketHost.launch());

        Activity details = openDetails("notes");
        Button install = details.findViewById(R.id.positive_button);
        // The first tap shows the permissions, the second accepts them.
        install.performClick();
        MarketHost.settle(details);
        install.performClick();
        assertTrue(MarketHost.waitFor(() -> {
            try {
                return MarketHost.installCommittedSessions(mServer);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
        MarketHost.settle(details);

        assertEquals(3, details.getPackageManager().getPackageInfo("com.example.notes", 0)
                .versionCode);
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, LocalAsset.getById("notes").getState());
        assertTrue(mServer.getWrites().contains("get_asset:notes"));

        Activity again = openDetails("notes");
        assertTrue(MarketHost.texts(again).contains(again.getString(R.string.string_7f06009c)));

        final Activity downloads = MarketHost.start(MyDownloadsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDownloadsActivity.class));
        MarketHost.waitFor(() -> MarketHost.texts(downloads).contains("Pocket Notes"), 10000);
        assertTrue(MarketHost.texts(downloads).contains(
                downloads.getString(R.string.state_installed)));
    }
}
