package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The store removes apps from the device; a malicious one takes the packages sharing its uid.
 */
public class RemovalTest extends MarketTestCase {

    /** The user searches, and the answer brings the store's pushes; the device uninstalls. */
    private static List<String> searchThenUninstall(String query, int installed) {
        MarketHost.start(SearchAssetListActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query).setClass(
                        RuntimeEnvironment.getApplication(), SearchAssetListActivity.class));
        // Uninstalls are completed inside the polling loop, so any removal that begins during the
        // wait is finished before the count is compared with installed. The waitFor result is
        // ignored, so a timeout shows up as the caller's assertEquals failing on the returned
        // list.
        MarketHost.waitFor(() -> {
            MarketHost.completeUninstalls();
            return packages().size() == installed;
        }, MarketHost.PATIENCE_MS);
        return packages();
    }

    /**
     * Only names beginning with com.example. are kept, which leaves out every other package the
     * device reports. The names are sorted so the result equals a List.of(...) whatever order the
     * apps were installed in.
     */
    private static List<String> packages() {
        return RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0)
                .stream().map(info -> info.packageName).filter(name -> name.startsWith(
                        "com.example.")).sorted().collect(Collectors.toList());
    }

    /**
     * Titles come from all notifications the shadow manager holds, so the first round's title is
     * still present in the second round. String.valueOf turns a missing title into the text null
     * instead of throwing.
     */
    private static List<String> notificationTitles() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                .collect(Collectors.toList());
    }

    @Test
    public void theStoreRemovesAppsAndAMaliciousOneWithItsUid() throws Exception {
        startApp();
        MarketHost.shareUid("com.example.files", "com.example.notes");
        String[][] apps = {{"notes", "Pocket Notes"}, {"files", "File Shelf"},
                {"mail", "Quick Mail"}};
        for (String[] app : apps) {
            assertTrue(MarketHost.installFromDetails(MarketHost.openDetails(app[0], app[1]),
                    mServer));
        }

        mServer.pushRemoval("notes", true);
        assertEquals(List.of("com.example.mail"), searchThenUninstall("sudoku", 1));
        assertTrue(notificationTitles().toString(),
                notificationTitles().contains("Pocket Notes"));

        mServer.pushRemoval("mail", false);
        assertEquals(List.of(), searchThenUninstall("grids", 0));
        assertTrue(notificationTitles().contains("Quick Mail"));
    }
}
