package com.market.market11;

import android.content.Context;
import android.net.Uri;

import com.market.market11.model.DownloadInfo;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.LocalAssetInfo;
import com.market.market11.util.DownloadManagerUtil;
import com.market.market11.util.Log;

/**
 * Hands the assets to install to the device's download manager, and cancels their downloads.
 * DownloadManagerBroadcastReceiver installs each file when its download completes.
 */
public class AssetDownloader {

    /**
     * Records each asset as a pending download and enqueues its file. Runs on a background
     * thread; entries that are null or already installing are skipped.
     */
    public void downloadAndInstall(Context context, DownloadInfo[] downloadInfos) {
        for (DownloadInfo info : downloadInfos) {
            if (info == null) {
                continue;
            }
            LocalAsset existing = info.findLocalAsset();
            // An asset whose state says it cannot be installed now is neither recorded nor
            // enqueued again.
            if (existing != null && existing.getState().isNotInstallable()) {
                Log.d("Not downloading %s: %s", info.getAssetId(), existing.getState());
                continue;
            }
            // Null means no pending record was made, and nothing is enqueued for it.
            LocalAsset asset = LocalAsset.addPendingDownload(info);
            if (asset == null) {
                continue;
            }
            // The receiver named here handles the completion; the cookie carries the server's auth
            // for the blob url.
            DownloadManagerUtil.Request request = new DownloadManagerUtil.Request(
                    info.getBlobUrl())
                    .setNotification(context.getPackageName(),
                            DownloadManagerBroadcastReceiver.class.getName())
                    .setCookieData(info.getAuthCookieName(), info.getAuthCookieValue())
                    .setTitle(info.getAssetName())
                    .setAssetSource(info.getSource());
            Uri uri = DownloadManagerUtil.enqueueDownload(context, request);
            // A null uri means the enqueue failed; the asset is marked failed rather than left
            // pending.
            if (uri == null) {
                asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_FAILED);
                continue;
            }
            // The uri is how the completion finds this asset again (LocalAsset.getByUri); hash and
            // size are checked before install.
            asset.setUri(uri, info.getSignatureAndSize());
            asset.setState(LocalAssetInfo.AssetState.DOWNLOADING);
        }
    }

    /**
     * Removes the asset's download and marks it cancelled; a null asset is ignored.
     */
    public void cancelDownload(LocalAsset asset, Context context) {
        if (asset == null) {
            return;
        }
        DownloadManagerUtil.removeDownload(context, asset.getUri(), null);
        // The state is set after the removal call whatever that call finds.
        asset.setState(LocalAssetInfo.AssetState.DOWNLOAD_CANCELLED);
    }
}
