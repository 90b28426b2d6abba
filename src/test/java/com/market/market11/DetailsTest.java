/*
 * Opens the details of Pocket Notes and of Quick Mail, clicks views of their content area found by
 * integer tags, and checks the texts of each screen that opens. The publisher list has Unit
 * Converter but not File Shelf. The similar list has Unit Converter but not Quick Mail. The
 * permission list has the platform label of each of four permissions.
 */
package com.market.market11;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.List;

/**
 * The details screen's links: the publisher's apps, similar apps and the app's permissions.
 */
public class DetailsTest extends MarketTestCase {

    /**
     * Clicks the content-area view tagged request and starts the activity that the click launched.
     * It then waits up to PATIENCE_MS for shown; a timeout does not fail here, so the caller's
     * asserts report it.
     */
    private static Activity open(Activity details, int request, String shown) throws Exception {
        details.findViewById(R.id.content_area).findViewWithTag(request).performClick();
        final Activity next = MarketHost.follow(details);
        MarketHost.waitFor(() -> MarketHost.texts(next).contains(shown), MarketHost.PATIENCE_MS);
        return next;
    }

    @Test
    public void detailsListThePublishersAppsSimilarAppsAndEachPermission() throws Exception {
        System.setProperty("gservices.vending_show_similar_tab_in_app_info_page", "true");
        startApp();
        Activity details = MarketHost.openDetails("notes", "Pocket Notes");
        assertTrue(MarketHost.texts(details).contains("Tools"));

        List<String> publisher = MarketHost.texts(open(details, 8, "Unit Converter"));
        assertTrue(publisher.toString(), publisher.contains("Unit Converter"));
        assertFalse(publisher.contains("File Shelf"));

        List<String> similar = MarketHost.texts(open(details, 21, "File Shelf"));
        assertTrue(similar.toString(), similar.contains("Unit Converter"));
        assertFalse(similar.contains("Quick Mail"));

        Activity mail = MarketHost.openDetails("mail", "Quick Mail");
        PackageManager pm = mail.getPackageManager();
        // Expected labels come from the platform permissions that the host defines from the system
        // manifest, not from fixed English strings.
        String camera = pm.getPermissionInfo("android.permission.CAMERA", 0).loadLabel(pm)
                .toString();
        List<String> permissions = MarketHost.texts(open(mail, 9, camera));
        for (String permission : new String[] {"INTERNET", "READ_CONTACTS", "CAMERA",
                "RECORD_AUDIO"}) {
            assertTrue(permissions.toString(), permissions.contains(pm.getPermissionInfo(
                    "android.permission." + permission, 0).loadLabel(pm).toString()));
        }
    }
}
