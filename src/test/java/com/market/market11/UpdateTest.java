/*
 * Drives the store app through its update flows against the test's server: tests install apps from
 * their details screens, publish newer versions on mServer, then poll until the package manager
 * reports the new versionCode. Each poll in installedAt first hands the installer's committed
 * sessions to MarketHost.installCommittedSessions, so versionOf only changes while a wait runs.
 * MarketServer attaches published versions to its next answer as one pending UPDATES_AVAILABLE
 * push, so some request has to follow the publish calls. Notices are found by title among all
 * notifications the NotificationManager shadow holds.
 */
package com.market.market11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Updates of installed apps: the store publishes newer versions, an app with auto-update on
 * updates with no tap, and the notice opens My downloads, where "Update all" installs the rest.
 * A newer version of this app installs itself once the app is in the background.
 */
public class UpdateTest extends MarketTestCase {

    /** A stand-in package file of the version. */
    private static File packageFile(String packageName, int versionCode) throws Exception {
        // The temporary file is named after the package with an .apk suffix, and deleteOnExit
        // removes it when the JVM ends.
        File apk = Files.createTempFile(packageName, ".apk").toFile();
        apk.deleteOnExit();
        // The body is two key=value lines naming the package and the versionCode;
        // MarketServer.publish stores the file's absolute path, which readCatalogueFile reads as
        // it stands.
        Files.write(apk.toPath(), ("package=" + packageName + "\nversionCode=" + versionCode
                + "\n").getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    private void publish(String id, String packageName, int versionCode) throws Exception {
        // The version name is always "new". MarketServer.publish rewrites the catalogue entry and
        // queues one UPDATES_AVAILABLE push; a second call queues nothing new because an equal
        // entry is already pending, so three publishes still give one notice.
        mServer.publish(id, versionCode, "new", packageFile(packageName, versionCode));
    }

    private static int versionOf(String packageName) throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, 0).versionCode;
    }

    /** The device installs what the app hands its installer until the package has the version. */
    private boolean installedAt(String packageName, int versionCode) {
        return MarketHost.waitFor(() -> {
            try {
                MarketHost.installCommittedSessions(mServer);
                // A checked exception, such as the one getPackageInfo throws for a package that is
                // not installed, is rethrown unchecked as an AssertionError.
                return versionOf(packageName) == versionCode;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, MarketHost.PATIENCE_MS);
    }

    private static Notification notification(String title) {
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // String.valueOf turns a missing title into "null", so an untitled notification does not
        // match an ordinary title; the first match wins, and null means no such notice is posted.
        return all.stream().filter(n -> title.equals(String.valueOf(
                n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }

    @Test
    public void publishedVersionsAreUpdatedAutomaticallyOrWithUpdateAll() throws Exception {
        startApp();
        String[][] apps = {{"notes", "Pocket Notes"}, {"mail", "Quick Mail"},
                {"files", "File Shelf"}};
        for (String[] app : apps) {
            assertTrue(MarketHost.installFromDetails(MarketHost.openDetails(app[0], app[1]),
                    mServer));
        }
        Activity files = MarketHost.openDetails("files", "File Shelf");
        // Only File Shelf gets this click on the view tagged 18 in its content area, and File
        // Shelf is the one app asserted updated before Update all is tapped.
        files.findViewById(R.id.content_area).findViewWithTag(18).performClick();
        MarketHost.settle(files);

        // These versionCodes, 4, 13 and 2, are the ones the installedAt calls below wait for.
        publish("notes", "com.example.notes", 4);
        publish("mail", "com.example.mail", 13);
        publish("files", "com.example.files", 2);
        // The next answer brings the store's notice of updates.
        MarketHost.start(SearchAssetListActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "sudoku").setClass(
                        RuntimeEnvironment.getApplication(), SearchAssetListActivity.class));

        // File Shelf must reach version 2 before anything in My downloads is tapped.
        assertTrue(installedAt("com.example.files", 2));
        Context context = RuntimeEnvironment.getApplication();
        String noticeTitle = context.getString(R.string.updates_available_notification_title);
        assertTrue(MarketHost.waitFor(() -> notification(noticeTitle) != null,
                MarketHost.PATIENCE_MS));
        // The notice's content intent is a PendingIntent; its shadow gives the Intent saved in it,
        // whose component must be MyDownloadsActivity.
        Intent opens = shadowOf(notification(noticeTitle).contentIntent).getSavedIntent();
        assertEquals(MyDownloadsActivity.class.getName(), opens.getComponent().getClassName());

        // Starting the activity with that same intent stands for a tap on the notice.
        final Activity downloads = MarketHost.start(MyDownloadsActivity.class, opens);
        // The result is not asserted; if the button never appears, the click below throws a
        // NullPointerException.
        MarketHost.waitFor(() -> downloads.findViewById(R.id.buttonbar_updateAll) != null,
                MarketHost.PATIENCE_MS);
        downloads.findViewById(R.id.buttonbar_updateAll).performClick();
        assertTrue(installedAt("com.example.notes", 4));
        assertTrue(installedAt("com.example.mail", 13));
        // The expected title is string_7f06005c formatted with 2; notes and mail are the two apps
        // installed after Update all.
        String bundled = context.getString(R.string.string_7f06005c, 2);
        assertTrue(MarketHost.waitFor(() -> notification(bundled) != null,
                MarketHost.PATIENCE_MS));
    }

    @Test
    public void anInstallingAppIsListedFirstAndUpdateAllUpdatesTheRest() throws Exception {
        startApp();
        assertTrue(MarketHost.installFromDetails(MarketHost.openDetails("notes", "Pocket Notes"),
                mServer));
        assertTrue(MarketHost.installFromDetails(MarketHost.openDetails("mail", "Quick Mail"),
                mServer));
        // Both newer versions exist before File Shelf is installed, so My downloads lists an
        // install in progress next to installed apps that have updates.
        publish("notes", "com.example.notes", 4);
        publish("mail", "com.example.mail", 13);
        Activity files = MarketHost.openDetails("files", "File Shelf");
        Button install = files.findViewById(R.id.positive_button);
        install.performClick();
        MarketHost.settle(files);
        // The install button is clicked again once the activity has settled; the wait below then
        // needs an asset in the INSTALLING state.
        install.performClick();
        // The package is downloaded and handed to the installer, which has not answered yet.
        assertTrue(MarketHost.waitFor(() -> !LocalAsset.getAll(
                LocalAssetInfo.AssetState.INSTALLING).isEmpty(), MarketHost.PATIENCE_MS));

        Context context = RuntimeEnvironment.getApplication();
        final Activity downloads = MarketHost.start(MyDownloadsActivity.class,
                new Intent(context, MyDownloadsActivity.class));
        // Waiting for the Pocket Notes row as well as the button means the list is filled before
        // its texts are read.
        assertTrue(MarketHost.waitFor(() -> downloads.findViewById(R.id.buttonbar_updateAll)
                != null && MarketHost.texts(downloads).contains("Pocket Notes"),
                MarketHost.PATIENCE_MS));
        List<String> rows = MarketHost.texts(downloads);
        int downloading = rows.indexOf(context.getString(
                R.string.downloads_section_header_downloading));
        int installed = rows.indexOf(context.getString(
                R.string.downloads_section_header_installed));
        // indexOf gives -1 for anything absent, and each comparison then fails; for example, an
        // installed index of -1 makes File Shelf < installed false. The required order is the
        // downloading header, File Shelf, the installed header, then Pocket Notes, and the row
        // list is the failure message.
        assertTrue(rows.toString(), 0 <= downloading && downloading < rows.indexOf("File Shelf")
                && rows.indexOf("File Shelf") < installed
                && installed < rows.indexOf("Pocket Notes"));
        downloads.findViewById(R.id.buttonbar_updateAll).performClick();
        assertTrue(installedAt("com.example.notes", 4));
        assertTrue(installedAt("com.example.mail", 13));
    }

    @Test
    public void aNewerClientInstallsItselfInTheBackground() throws Exception {
        // Case 19 of MarketServer reads the client's versionCode from the catalogue at answer
        // time, so raising it before startApp means the app is told of version 2 from the start.
        mServer.publishClient(2, packageFile("com.market.market11", 2));
        Activity home = startApp();
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause and then stop, in the order the lifecycle requires, put the app in the background,
        // after which its own package must reach version 2.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);

        assertTrue(installedAt("com.market.market11", 2));
    }
}
