package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo.AssetState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;

import java.util.List;

/**
 * A device restored from another's backup gets the old device's apps back; they stay during a
 * reconcile in the restore window, before they are installed.
 */
public class RestoreTest extends MarketTestCase {

    private static boolean allIn(AssetState state, String... ids) {
        for (String id : ids) {
            LocalAsset asset = LocalAsset.getById(id);
            if (asset == null || asset.getState() != state) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aNewDeviceGetsTheAppsOfTheOldOneBack() throws Exception {
        // This is set before startApp so the app reads it at start-up.
        System.setProperty("gservices.vending_sync_frequency_ms", "0");
        startApp();
        assertTrue(MarketHost.installFromDetails(MarketHost.openDetails("notes", "Pocket Notes"),
                mServer));
        assertTrue(MarketHost.installFromDetails(MarketHost.openDetails("mail", "Quick Mail"),
                mServer));
        // The backup is taken while both apps are installed, so the restore brings both back.
        List<BackupDataEntity> backup = MarketHost.backUp();

        // A new device: another id, and none of the apps.
        Context context = RuntimeEnvironment.getApplication();
        // A new Android id and no installed packages make this look like another device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-2");
        MarketHost.removePackage("com.example.notes");
        MarketHost.removePackage("com.example.mail");
        // The restore first moves both assets to INSTALLING; the wait needs both of them there.
        MarketHost.restore(backup);
        assertTrue(MarketHost.waitFor(() -> allIn(AssetState.INSTALLING, "notes", "mail"),
                MarketHost.PATIENCE_MS));

        // The app starts again and reconciles with the server's list of the user's apps.
        MarketHost.launch();
        // The reconcile at launch must leave restored assets in INSTALLING rather than drop them
        // for being absent from the device.
        assertTrue(allIn(AssetState.INSTALLING, "notes", "mail"));
        // Nothing is installed until the committed sessions are installed here; notes must then
        // carry the server's version, 3.
        assertTrue(MarketHost.installCommittedSessions(mServer));
        MarketHost.settle(null);
        assertTrue(allIn(AssetState.INSTALLED, "notes", "mail"));
        assertEquals(3, context.getPackageManager().getPackageInfo("com.example.notes", 0)
                .versionCode);
    }
}
