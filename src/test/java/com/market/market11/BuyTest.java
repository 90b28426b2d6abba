package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Buying a paid app from its details screen: declined while the store answers unpaid; once a
 * test lets it be paid, the order goes through and the app is delivered and installed, and
 * uninstalling it within its refund time refunds it.
 */
public class BuyTest extends MarketTestCase {

    /** Opens the paid app's buy page from its details screen. */
    private Activity openBuyPage() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("units", "Unit Converter");
        details.findViewById(R.id.positive_button).performClick();
        MarketHost.settle(details);
        details.findViewById(R.id.positive_button).performClick();
        MarketHost.settle(details);
        Activity page = MarketHost.follow(details);
        MarketHost.settle(page);
        return page;
    }

    @Test
    public void unpaidPurchaseShowsTheCartAndIsDeclined() throws Exception {
        Activity page = openBuyPage();
        assertTrue(MarketHost.texts(page).toString(), MarketHost.texts(page).contains("$0.99"));

        page.findViewById(R.id.buy_button).performClick();
        MarketHost.settle(page);
        assertTrue(mServer.getWrites().contains("purchase_order:units"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, LocalAsset.getById("units"));
    }

    /** With paying allowed, the user buys the paid app; the device installs what is delivered. */
    private void buyAndInstall() throws Exception {
        mServer.setPurchasesPaid(true);
        Activity page = openBuyPage();

        page.findViewById(R.id.buy_button).performClick();
        assertTrue(MarketHost.waitFor(() -> {
            try {
                // The server asks the app to poll; the device fires the alarm.
                MarketHost.runAlarmsAndServices();
                return MarketHost.installCommittedSessions(mServer);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, MarketHost.PATIENCE_MS));
        MarketHost.settle(page);
    }

    @Test
    public void paidPurchaseIsDeliveredAndInstalled() throws Exception {
        buyAndInstall();

        assertTrue(mServer.getWrites().contains("purchase_order:units"));
        assertEquals(LocalAssetInfo.AssetState.INSTALLED, LocalAsset.getById("units").getState());
    }

    @Test
    public void uninstallWithinTheRefundTimeIsRefunded() throws Exception {
        buyAndInstall();
        Activity details = MarketHost.openDetails("units", "Unit Converter");
        details.findViewById(R.id.negative_button).performClick();
        MarketHost.settle(details);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Activity uninstall = MarketHost.follow(details);
        assertTrue(MarketHost.waitFor(() -> {
            MarketHost.completeUninstalls();
            return uninstall.findViewById(R.id.uninstallStatusLayout).isShown();
        }, MarketHost.PATIENCE_MS));

        assertEquals(1, Collections.frequency(mServer.getWrites(), "refund:units"));
        assertTrue(uninstall.getPackageManager().getInstalledPackages(0).stream()
                .noneMatch(p -> p.packageName.equals("com.example.units")));
        Activity again = MarketHost.openDetails("units", "Unit Converter");
        assertTrue(MarketHost.texts(again).contains("$0.99"));
    }
}
