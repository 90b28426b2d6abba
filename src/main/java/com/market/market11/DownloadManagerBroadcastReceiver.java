/*
 * Handles two kinds of broadcast. The installer's answer for a commit is handled at once on the
 * main thread. Completed downloads and self-updates are handled on a worker thread. For a
 * completed download, the asset is found by its download uri, and the file is checked against its
 * "hash#size". The file is then written into an installer session and committed with a broadcast
 * back to this receiver carrying the same uri. When that answer arrives, it marks a failed
 * install, removes the download and starts the next paused one.
 */
package com.market.market11;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;

import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.DownloadManagerUtil;
import com.market.market11.util.Log;
import com.market.market11.util.Sha1Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an asset when its download completes: checks the file against the hash and size the
 * server gave, and hands it to the package installer; so too a downloaded newer version of this
 * app. It also gets the installer's answer.
 */
public class DownloadManagerBroadcastReceiver extends BroadcastReceiver {

    /** The package installer's answer for a commit; its data is the download's uri. */
    static final String ACTION_INSTALL_COMMITTED = "com.market.market11.INSTALL_COMMITTED";

    /** A newer version of this app was downloaded; its data is the download's uri. */
    static final String ACTION_UPDATE_MARKET = "com.market.market11.UPDATE_MARKET";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ACTION_INSTALL_COMMITTED.equals(intent.getAction())) {
            // A missing status counts as success, so such an answer only removes the download and
            // starts the next one.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_SUCCESS);
            LocalAsset asset = LocalAsset.getByUri(intent.getData());
            // Returning here keeps the download, so the answer sent after the user's choice still
            // finds the asset by the same uri.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The installer asks the user to confirm the install.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // A receiver's context has no activity task of its own, so the confirm screen must
                // start in a new task.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } else if (status != PackageInstaller.STATUS_SUCCESS && asset != null) {
                Log.w("Install failed: " + intent.getStringExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE));
                asset.setState(LocalAssetInfo.AssetState.INSTALL_FAILED);
            }
            removeAndStartNext(context, intent.getData());
            return;
        }
        // goAsync lets the broadcast outlive onReceive while the thread reads the file and fills
        // the session; the finally ends it even when the work throws.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {
                try {
                    if (ACTION_UPDATE_MARKET.equals(intent.getAction())) {
                        File file = getDownloadedFile(context, intent.getData());
                        // A self-update uses this app's own package name and has no asset for its
                        // uri, so its answer only removes the download and starts the next.
                        if (file == null || !install(context, context.getPackageName(), file,
                                intent.getData())) {
                            Log.w("Self-update failed: " + intent.getData());
                        }
                    } else {
                        handleCompletedDownload(context, intent.getData());
                    }
                } finally {
                    result.finish();
                }
            }
        }.start();
    }

    /**
     * Handles a completed download whose broadcast was lost.
     */
    public static void kickDownload(Context context, Uri contentUri, String assetName) {
        // Runs on the caller's thread; the synchronized handler keeps a kick from overlapping a
        // broadcast.
        handleCompletedDownload(context, contentUri);
    }

    /**
     * Static and synchronized, so all callers handle one completed download at a time.
     */
    private static synchronized void handleCompletedDownload(Context context, Uri uri) {
        LocalAsset asset = LocalAsset.getByUri(uri);
        if (asset == null) {
            Log.w("No asset for download " + uri);
            return;
        }
        int status = DownloadManagerUtil.getStatus(context, uri);
        File file = getDownloadedFile(context, uri);
        // Dropping the secure token makes the next request fetch a fresh one.
        if (DownloadManagerUtil.isStatusAuthFailure(status)) {
            VendingApplication.getVendingApplication().invalidateAuthTokenBlocking(
                    BaseActivity.AuthService.ANDROID_SECURE);
            asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_FAILED);
        } else if (DownloadManagerUtil.isStatusSuccess(status) && file != null) {
            if (verify(file, asset.getSignatureAndSize())) {
                asset.setState(LocalAssetInfo.AssetState.INSTALLING);
                // On success the download stays until the installer answers. Only a failure
                // removes it below.
                if (install(context, asset.getPackageName(), file, uri)) {
                    // The download stays until the installer answers: only a failed download is
                    // gone after a kick (VendingDoctor).
                    return;
                }
                asset.setState(LocalAssetInfo.AssetState.INSTALL_FAILED);
            } else {
                Log.w("Downloaded file does not match: " + asset);
                asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_FAILED);
            }
        } else if (DownloadManagerUtil.isStatusCompleted(status)) {
            asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_FAILED);
        } else {
            return;
        }
        removeAndStartNext(context, uri);
    }

    /** Removes the download and its file, and starts the next paused download. */
    private static void removeAndStartNext(Context context, Uri uri) {
        File file = getDownloadedFile(context, uri);
        // The file's uri is passed so that the file goes too; null when no path is known.
        DownloadManagerUtil.removeDownload(context, uri, file == null ? null : Uri.fromFile(file));
        // Each finished download starts at most one paused download.
        Long next = DownloadManagerUtil.fetchNextPausedDownload(context);
        if (next != null) {
            DownloadManagerUtil.startPausedDownload(context, next);
        }
    }

    /** The file that the download wrote, or null. */
    private static File getDownloadedFile(Context context, Uri uri) {
        Cursor cursor = DownloadManagerUtil.getDownloadCursor(context, uri,
                new String[] {"_data"});
        if (cursor == null) {
            return null;
        }
        try {
            // The "_data" column holds the file path; an empty cursor or a null path gives null.
            return cursor.moveToFirst() && cursor.getString(0) != null
                    ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Whether the file has the "hash#size" the server gave; an unknown hash is not checked. */
    private static boolean verify(File file, String signatureAndSize) {
        // For "ab12#3000", the split with limit 2 gives ["ab12", "3000"]. A value with no '#'
        // gives one part and is accepted unchecked, as is a hash of "null" or a size of "-1".
        String[] parts = signatureAndSize == null ? new String[0] : signatureAndSize.split("#", 2);
        if (parts.length < 2 || "null".equals(parts[0]) || "-1".equals(parts[1])) {
            return true;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A size that does not parse, or a read error, fails the check instead of passing
                // it.
                return Sha1Util.verify(in, parts[0], Long.parseLong(parts[1]));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Writes the file into an installer session and commits it; false when that fails. */
    private static boolean install(Context context, String packageName, File file, Uri uri) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binding the session to the expected package makes the installer reject a file for any
        // other package.
        params.setAppPackageName(packageName);
        try {
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                OutputStream out = session.openWrite("base.apk", 0, file.length());
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out);
                } finally {
                    in.close();
                    out.close();
                }
                // The download uri rides as data so the answer can find the asset and the
                // download. The session id as request code keeps each commit's pending intent
                // apart. The mutable flag lets the installer add its status extras.
                Intent committed = new Intent(ACTION_INSTALL_COMMITTED, uri, context,
                        DownloadManagerBroadcastReceiver.class);
                session.commit(PendingIntent.getBroadcast(context, sessionId, committed,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            } finally {
                session.close();
            }
            // True means only that the commit was sent; the outcome arrives later as
            // ACTION_INSTALL_COMMITTED.
            return true;
        } catch (IOException e) {
            Log.w("Install failed: " + e);
            return false;
        }
    }
}
