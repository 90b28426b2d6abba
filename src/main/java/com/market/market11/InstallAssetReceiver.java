/*
 * Turns an install broadcast into a batch of download descriptors and hands them to the asset
 * downloader. handleIntent first drops intents whose numeric tickle_id is not greater than the
 * last one stored in preferences. It then counts the asset entries in the extras, builds one
 * DownloadInfo per entry through getDownloadInfo and getAssetDownloadUrl, and passes the whole
 * array to downloadAndInstall. Unless the bundle carries server_initiated, every asset must
 * already be known locally or the whole batch is dropped.
 */
package com.market.market11;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.market.market11.model.Asset;
import com.market.market11.model.DownloadInfo;
import com.market.market11.model.LocalAsset;
import com.market.market11.util.Log;
import com.market.market11.util.ServiceBroadcastReceiver;
import com.market.market11.util.VendingPreferences;

/**
 * Handles requests to install assets.
 *
 */
public class InstallAssetReceiver extends ServiceBroadcastReceiver {

    @Override
    public void handleIntent(Context context, Intent intent) {
        // Only intents whose from extra equals this exact value are handled; any other intent is
        // ignored without logging.
        if (intent.getStringExtra("from").equals("google.com")) {
            // A repeated or older tickle id means this request was already acted on, so it is only
            // logged and nothing is installed.
            if (havePreviouslyHandledIntent(intent)) {
                String assetId = intent.getStringExtra("assetid");
                String tickleId = intent.getStringExtra("tickle_id");
                Log.w("Failure " + assetId + ": Stale install attempt " + tickleId);
            } else {
                DownloadInfo[] downloadInfos = null;
                Bundle bundle = intent.getExtras();

                VendingApplication application = VendingApplication.getVendingApplication();

                // Only the presence of the key decides trust, and its value is never read;
                // untrusted requests may only install assets that already exist in the local
                // database.
                boolean isTrustedRequester = bundle.containsKey("server_initiated");

                final String directDownloadKey = bundle.getString("direct_download_key");
                if (directDownloadKey != null) {
                    // Persisted so the key outlives this intent; when the extra is absent, any
                    // earlier stored value is left in place.
                    VendingPreferences.DIRECT_DOWNLOAD_KEY.put(directDownloadKey);
                }

                int numDownloadInfos = 0;

                // Entry 0 uses unsuffixed keys and entries 1..n use _1.._n, so counting stops at
                // the first missing suffixed id. For example, if assetid, assetid_1 and assetid_2
                // are present and assetid_3 is absent, the count is 3.
                while (true) {
                    numDownloadInfos++;

                    if (bundle.getString("assetid_" + numDownloadInfos) == null) {
                        break;
                    }
                }

                downloadInfos = new DownloadInfo[numDownloadInfos];

                // Entries are filled from the last one down. An untrusted request returns at the
                // first unknown asset, before anything reaches the downloader, so no part of the
                // batch is installed.
                for (int i = numDownloadInfos - 1; i >= 0; i--) {
                    downloadInfos[i] = getDownloadInfo(bundle, application, i);

                    if (!isTrustedRequester) {
                        String assetId = downloadInfos[i].getAssetId();

                        if (LocalAsset.getById(assetId) == null) {
                            Log.w("Rejecting install of " + assetId);
                            return;
                        }
                    }
                }

                AssetDownloader assetDownloader = ServiceLocator.getAssetDownloader();
                assetDownloader.downloadAndInstall(context, downloadInfos);
            }
        }
    }

    /**
     * Returns true when the tickle id is numeric and not greater than the stored maximum; missing,
     * blank or non-numeric ids are never treated as duplicates. A new, higher id is saved as a
     * side effect, so checking the same intent twice reports a duplicate the second time.
     */
    boolean havePreviouslyHandledIntent(Intent intent) {
        // Only let our tickle receiver be invoked once with a particular tickle.

        if (!intent.hasExtra("tickle_id")) {
            return false;
        }

        String newTickleId = intent.getStringExtra("tickle_id");
        if (newTickleId == null) {
            return false;
        }

        if (newTickleId.trim().length() == 0) {
            return false;
        }

        long lastTickleId;

        try {
            lastTickleId = Long.parseLong(newTickleId);
        } catch (NumberFormatException e) {
            return false;
        }

        // The class lock makes the compare-and-store atomic across concurrent deliveries, so two
        // intents with the same id cannot both pass. For example, with 41 stored, id 42 is saved
        // and accepted, and a second 42 is then rejected.
        synchronized (InstallAssetReceiver.class) {
            if (lastTickleId > VendingPreferences.LAST_TICKLE_ID.get()) {
                VendingPreferences.LAST_TICKLE_ID.put(lastTickleId);
                return false;
            } else {
                return true;
            }
        }
    }

    private DownloadInfo getDownloadInfo(Bundle bundle, VendingApplication application,
            int downloadInfoIndex) {
        // Index 0 reads keys with no suffix, while index 2 reads keys ending in _2.
        String suffix = (downloadInfoIndex == 0) ? "" : ("_" + downloadInfoIndex);

        String assetId = bundle.getString("assetid" + suffix);

        if (assetId == null) {
            return null;
        }

        boolean secure =
                Boolean.parseBoolean(bundle.getString("asset_secure" + suffix));

        String downloadAuthCookieName;
        String downloadAuthCookieValue;

        // An explicit cookie in the bundle wins. Otherwise the cookie name follows the secure
        // flag, and its value is a token fetched synchronously, which blocks this thread; a null
        // token is logged, but the DownloadInfo is still built.
        if (bundle.containsKey("download_auth_cookie_name" + suffix)) {
            downloadAuthCookieName = bundle.getString("download_auth_cookie_name" + suffix);
            downloadAuthCookieValue = bundle.getString("download_auth_cookie_value" + suffix);
        } else {
            downloadAuthCookieName = (secure ? "ANDROIDSECURE" : "ANDROID");
            downloadAuthCookieValue = application.getAuthTokenBlocking(secure
                    ? BaseActivity.AuthService.ANDROID_SECURE
                    : BaseActivity.AuthService.ANDROID);

            if (downloadAuthCookieValue == null) {
                Log.e("Couldn't get an auth token.");
            }
        }

        String downloadUrl = getAssetDownloadUrl(bundle, secure,
                "asset_blob_url" + suffix);

        String downloadFilename = bundle.getString("asset_name" + suffix);

        String downloadPackageName = bundle.getString("asset_package" + suffix);

        String downloadHash = bundle.getString("asset_signature" + suffix);
        String downloadSize = bundle.getString("asset_size" + suffix);

        // -1 marks an unknown size in the combined hash#size string.
        if (downloadSize ==  null) {
            downloadSize = "-1";
        }

        Long refundTimeout = null;
        // An absent or non-numeric refund timeout makes Long.valueOf throw NumberFormatException,
        // which leaves the timeout null.
        try {
            refundTimeout = Long.valueOf(bundle.getString("asset_refundtimeout" + suffix));
        } catch (NumberFormatException e) {
            // Do nothing
        }

        // For example, signature abc with no size gives abc#-1.
        String downloadHashAndSize = downloadHash + "#" + downloadSize;

        Asset.AssetType assetType =
                Asset.AssetType.valueOf(bundle.getString("asset_type" + suffix));

        String isForwardLocked = bundle.getString("asset_is_forward_locked" + suffix);
        boolean forwardLocked = Boolean.parseBoolean(isForwardLocked);

        String assetSource = bundle.getString("asset_source" + suffix);

        return new DownloadInfo(assetId, downloadPackageName, downloadHashAndSize,
                downloadFilename, downloadUrl, assetType, forwardLocked,
                refundTimeout, downloadAuthCookieValue, downloadAuthCookieName, assetSource);
    }

    private String getAssetDownloadUrl(Bundle bundle, boolean secure, String urlKey) {
        String assetDownloadUrl = bundle.getString(urlKey);

        if (secure && !assetDownloadUrl.startsWith("https:")) {
            assetDownloadUrl = "https" + assetDownloadUrl.substring(4);
        }

        return assetDownloadUrl;
    }

}
