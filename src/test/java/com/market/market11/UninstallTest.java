/*
 * Installs notes, then uninstalls it with the details screen's negative button and a confirming
 * dialog, following on to the uninstall screen. Once the device finishes the removal, the status
 * layout shows, the failure layout stays hidden and the package is gone. Choosing a reason and
 * pressing the left button then sends uninstall_reason:notes:1 to the server.
 */
package com.market.market11;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Uninstalling an installed app from its details screen, then giving the reason.
 */
public class UninstallTest extends MarketTestCase {

    @Test
    public void uninstallEndsUninstalledAndSendsTheReason() throws Exception {
        startApp();
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.installFromDetails(details, mServer));
        details = MarketHost.openDetails("notes", "Pocket Notes");

        details.findViewById(R.id.negative_button).performClick();
        MarketHost.settle(details);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MarketHost.settle(details);
        final Activity uninstall = MarketHost.follow(details);
        // completeUninstalls finishes the removal on the device. The status layout is then polled
        // rather than checked once, because it may appear only after the removal is reported.
        MarketHost.completeUninstalls();
        assertTrue(MarketHost.waitFor(() -> uninstall.findViewById(R.id.uninstallStatusLayout)
                .isShown(), MarketHost.PATIENCE_MS));
        assertFalse(uninstall.findViewById(R.id.uninstallFailedLayout).isShown());
        assertTrue(uninstall.getPackageManager().getInstalledPackages(0).stream()
                .noneMatch(p -> p.packageName.equals("com.example.notes")));

        ((RadioGroup) uninstall.findViewById(R.id.deleteRadioGroup))
                .check(R.id.uninstall_reason_need_storage);
        // The need-storage reason checked just above reaches the server as the 1 in
        // uninstall_reason:notes:1.
        uninstall.findViewById(R.id.leftButton).performClick();
        assertTrue(mServer.getWrites().toString(), MarketHost.waitFor(
                () -> mServer.getWrites().contains("uninstall_reason:notes:1"),
                        MarketHost.PATIENCE_MS));
    }
}
