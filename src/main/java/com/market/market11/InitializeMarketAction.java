package com.market.market11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.market.market11.api.ApiException;
import com.market.market11.api.BillingParametersService;
import com.market.market11.api.GetMarketMetadataService;
import com.market.market11.api.LocalAssetDatabase;
import com.market.market11.api.ReconstructDatabaseService;
import com.market.market11.api.RequestManager;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.AssetIdentifier;
import com.market.market11.model.DeviceConfiguration;
import com.market.market11.model.GetMarketMetadataRequest;
import com.market.market11.model.GetMarketMetadataResponse;
import com.market.market11.model.ReconstructDatabaseRequest;
import com.market.market11.model.ReconstructDatabaseResponse;
import com.market.market11.util.AlarmService;
import com.market.market11.util.DownloadManagerUtil;
import com.market.market11.util.Log;
import com.market.market11.util.Md5Util;
import com.market.market11.util.VendingPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Performs market synchronization actions.
 *
 * See VendingApplication.
 *
 */
public class InitializeMarketAction implements ChainAction {

    // Cached time of the last sync, or -1 if not yet loaded.
    private static long sLastSyncTimeMs = -1;
    /**
     * Last warning from a successful metadata response. It is shown on runs that skip the sync.
     * Each response overwrites it, including with null.
     */
    private static String sWarningMessage = null;

    /**
     * Compared against sLastRequestId in displayResults, so only the newest sync applies its
     * results.
     */
    private long mRequestId;

    private ChainAction mNextAction;

    // Keeps track of the largest value assigned to mRequestId so far
    private static long sLastRequestId = 0;

    @Override
    public void setNext(ChainAction nextAction) {
        mNextAction = nextAction;
    }

    @Override
    public void runAction(BaseActivity baseActivity) {
        // A pending config upload forces a sync even inside the sync interval.
        if (shouldSendDeviceConfiguration()) {
            initiateMarketInitialization(baseActivity, true);
        } else {
            final long syncInterval = VendingGservicesKeys.VENDING_SYNC_FREQUENCY_MS.get();
            if (getLastSyncTimeMs() + syncInterval < System.currentTimeMillis()) {
                initiateMarketInitialization(baseActivity, false);
            } else {
                // Sync skipped: the cached warning is shown, unless hidden by the server key, and
                // the chain continues right away.
                if (sWarningMessage != null) {
                    final boolean hideWarningMessage =
                            VendingGservicesKeys.VENDING_HIDE_WARNING_MESSAGE.get();
                    if (!hideWarningMessage) {
                        baseActivity.displayToast(sWarningMessage);
                    }
                }
                runNextAction(baseActivity);
            }
        }
    }

    private void initiateMarketInitialization(BaseActivity baseActivity, boolean sendConfig) {
        // The id is assigned before start so the response can be checked against later syncs.
        mRequestId = getNextRequestId();
        new MetadataAndDownloadsAction(baseActivity, sendConfig).start();
        // The sync time is recorded when the sync starts, not when it succeeds. A failed sync
        // therefore still delays the next one by the full interval.
        setLastSyncTimeMs(System.currentTimeMillis());
    }

    /**
     * Determines whether Market has been upgraded to a new version code. To
     * accomplish this we check a persisted value to see whether it differs from
     * the running app.
     *
     * @return
     *      Indicates whether the version code of Market differs from the
     *      version code seen last time Market synchronized with the server.
     */
    private static boolean wasMarketUpgraded() {
        VendingApplication vendingApplication = VendingApplication.getVendingApplication();
        // RECONCILED_VERSION is only written after a full-history reconstruct succeeds. Until then
        // this stays true, and the config is sent on every run.
        return VendingPreferences.RECONCILED_VERSION.get() != vendingApplication.getVersionCode();
    }

    /**
     * Checks whether the most recent Market upgrade completed successfully.
     *
     * @return
     *      Indicates whether Market has been reconciled since it was last
     *      upgraded to a new version code.
     */
    public static boolean checkMarketInitialized() {
        return !wasMarketUpgraded();
    }

    /**
     * Decides whether Market should send device configuration information, based on 1) whether
     * Market has been updated, and 2) whether the values of the fields in the device configuration
     * have changed.
     *
     * @return If this is the first time the user opens Market after installing a new version, or
     *         the fields of the device configuration have changed, then this returns true,
     *         otherwise it returns false.
     */
    private boolean shouldSendDeviceConfiguration() {
        if (VendingGservicesKeys.VENDING_ALWAYS_SEND_CONFIG.get()) {
            return true;
        }

        // Always send the device configuration if we have just upgraded.
        if (wasMarketUpgraded()) {
            return true;
        } else {
            // Check to see whether any values of the DeviceConfiguration have changed.
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            DeviceConfiguration configuration = vendingApplication.getDeviceConfiguration();
            int hashCode = configuration.hashCode();
            int prevHashCode = VendingPreferences.DEVICE_CONFIGURATION_HASH.get();
            // -1 means no hash has been stored yet. That forces a send even if the current hash
            // happens to be -1.
            return (prevHashCode == -1) || (prevHashCode != hashCode);
        }
    }

    /**
     * Runs the the next ChainAction, if there is one.
     *
     * @param baseActivity
     */
    private void runNextAction(BaseActivity baseActivity) {
        if (mNextAction != null) {
            mNextAction.runAction(baseActivity);
        }
    }

    private static synchronized long getNextRequestId() {
        return ++sLastRequestId;
    }

    private static synchronized boolean checkLastRequestId(long id) {
        // A newer sync started since this id was issued returns false. The older response is then
        // discarded.
        return id >= sLastRequestId;
    }

    private static long getLastSyncTimeMs() {
        // -1 marks "not loaded", so a stored value of -1 is reread from preferences on every call.
        if (sLastSyncTimeMs != -1) {
            return sLastSyncTimeMs;
        }
        sLastSyncTimeMs = VendingPreferences.LAST_SYNC_TIME.get();
        return sLastSyncTimeMs;
    }

    public static void setLastSyncTimeMs(long lastSyncTime) {
        // Persisted first so the cached value never gets ahead of the stored one.
        VendingPreferences.LAST_SYNC_TIME.put(lastSyncTime);
        sLastSyncTimeMs = lastSyncTime;
    }

    /**
     * @return may be {@code null}
     */
    private static PackageInfo getMarketPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private class MetadataAndDownloadsAction extends BaseActivity.BaseAction {

        private final GetMarketMetadataService mGetMarketMetadataService;
        private final boolean mSendDeviceConfig;
        /**
         * Stays null when the config was not sent. In that case the stored hash is left unchanged.
         */
        private Integer mUpdatedDeviceConfigurationHash;

        /**
         * @param baseActivity The Activity used to start up the action this represents.
         * @param sendDeviceConfig If true, will send the current device configuration.
         */
        public MetadataAndDownloadsAction(BaseActivity baseActivity, boolean sendDeviceConfig) {
            super(baseActivity);
            RequestManager requestManager = baseActivity.mRequestManager;
            mGetMarketMetadataService = new GetMarketMetadataService(requestManager);
            mSendDeviceConfig = sendDeviceConfig;
        }

        @Override
        public void prepare() {
            Context context = mBaseActivity.getContext();
            GetMarketMetadataRequest request = new GetMarketMetadataRequest();

            // Include the latest device configuration if requested.
            if (mSendDeviceConfig) {
                VendingApplication vendingApplication = VendingApplication.getVendingApplication();
                DeviceConfiguration configuration = vendingApplication.getDeviceConfiguration();
                // The hash is captured when the config is sent. It is persisted only after a
                // successful response, so a failed sync resends the config.
                mUpdatedDeviceConfigurationHash = configuration.hashCode();
                request.setDeviceConfiguration(configuration);
            }

            // Include additional fields suitable for a lightweight yet useful status ping
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            request.setDeviceRoaming(telephonyManager.isNetworkRoaming());
            PackageInfo pi = getMarketPackageInfo(context, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            for (int i = 0; i < signatures.length; i++) {
                byte[] signature = signatures[i].toByteArray();
                request.addMarketSignatureHash(Md5Util.secureHash(signature));
            }

            // Include the latest content rating, if it exists.
            if (VendingPreferences.SEND_CONTENT_RATING.get()) {
                int rating = SettingsActivity.getContentRating();
                request.setContentRating(rating);
                // Done on a background thread so the cache clear does not block request
                // preparation.
                clearCache();
            }

            // Include device model and manufacturer information
            request.setDeviceModelName(Build.MODEL);
            request.setDeviceManufacturerName(Build.MANUFACTURER);

            mGetMarketMetadataService.queueRequest(request);
        }

        private void clearCache() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Background priority keeps the cache clear from competing with the UI thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    ServiceLocator.getCacheManager().clear();
                }
            }).start();
        }

        @Override
        public void displayResults() {
            // A stale response still continues the chain, so later chained actions always run.
            if (!checkLastRequestId(mRequestId)) {
                runNextAction(mBaseActivity);
                return;
            }

            GetMarketMetadataResponse response = mGetMarketMetadataService.getResponse();
            if (response == null) {
                abortOnServerError(new NullPointerException("Null metadata response."));
                return;
            }

            // Overwritten with whatever the server sent, including null.
            sWarningMessage = response.getWarningMessage();

            Context context = mBaseActivity.getContext();
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            VendingApplicationMetadata metadata = new VendingApplicationMetadata(response);
            // Persisted before being installed on the application.
            metadata.persist();
            vendingApplication.setMetadata(metadata);

            final int latestClientVersionCode = response.getLatestClientVersionCode();
            PackageInfo pi = getMarketPackageInfo(context, 0);
            // A null PackageInfo is treated as out of date, which triggers the self-update.
            if (pi == null || pi.versionCode < latestClientVersionCode) {
                final String updateUrl = response.getLatestClientUrl();
                // startSelfUpdateDownload blocks on auth token calls, so it runs off the calling
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        startSelfUpdateDownload(context, updateUrl);
                    }
                }.start();
            }

            if (response.hasBillingParameters()) {
                BillingParametersService billingParametersService = new BillingParametersService();
                billingParametersService.saveBillingParameters(context,
                        response.getBillingParameters());
            }

            // Until the current version has been reconciled, the full history is requested instead
            // of recent changes only.
            final boolean notAllOwnedAssetsRetrieved =
                    vendingApplication.getVersionCode() != VendingPreferences.RECONCILED_VERSION.get();
            AsynchReconstructDatabase request =
                    new AsynchReconstructDatabase(mBaseActivity, notAllOwnedAssetsRetrieved);
            ServiceLocator.getAsynchRequestRunner().runRequest(request);

            if (mUpdatedDeviceConfigurationHash != null) {
              // Stored only on success, so a later run compares against the hash the server
              // actually received.
              VendingPreferences.DEVICE_CONFIGURATION_HASH.put(mUpdatedDeviceConfigurationHash);
            }

            // Cleared only after a successful response, so a failed sync sends the rating again
            // next time.
            VendingPreferences.SEND_CONTENT_RATING.remove();

            ServiceLocator.getAsynchRequestRunner().runRequest(
                    new AlarmService.AsynchCheckForNotifications());

            runNextAction(mBaseActivity);
        }

        @Override
        protected void displayErrorUi(Throwable e) {
            abortOnServerError(e);
        }

        /**
         * Errors still continue the chain instead of stopping it.
         */
        private void abortOnServerError(Throwable e) {
            Log.e("Server error in InitializeMarketAction: " + e);
            cancel();
            runNextAction(mBaseActivity);
        }

        private void startSelfUpdateDownload(Context context, String url) {
            url = forceHttps(url);
            BaseActivity.AuthService authService = BaseActivity.AuthService.ANDROID_SECURE;
            VendingApplication vendingApplication = VendingApplication.getVendingApplication();
            // The cached token is invalidated first so the download cookie carries a freshly
            // issued token.
            vendingApplication.invalidateAuthTokenBlocking(authService);
            String authToken = vendingApplication.getAuthTokenBlocking(authService);
            DownloadManagerUtil.enqueueDownload(context,
                    new DownloadManagerUtil.Request(url)
                            .setNotification("com.market.market11",
                                    DownloadBroadcastReceiver.class.getName())
                            .setCookieData("ANDROIDSECURE", authToken)
                            .setVisibleNotification(false)
                            .setTitle(context.getString(R.string.download_self_systemupdate_title)));
        }

        private String forceHttps(String url) {
            if (!url.startsWith("https:")) {
                return "https" + url.substring(4);
            }
            return url;
        }
    }

    /**
     * Calls the server API to reconstruct the user's library.  We can request
     * all or our latest assets.  We get back a list of asset identifiers which can
     * be used to update our library accordingly.
     */
    public static class AsynchReconstructDatabase implements AsynchRequestRunner.ManagedAsynchRequest {
        private final boolean mRetrieveFullHistory;
        private final BaseActivity mBaseActivity;

        /**
         * @param baseActivity The {@link BaseActivity} to which the response should be directed.
         * @param retrieveFullHistory Specifies whether to return all database history or just recent
         *            changes.
         */
        public AsynchReconstructDatabase(BaseActivity baseActivity,
                boolean retrieveFullHistory) {
            mRetrieveFullHistory = retrieveFullHistory;
            mBaseActivity = baseActivity;
        }

        @Override
        public void doRequest(RequestManager requestManager) throws ApiException, IOException {
            final ReconstructDatabaseService service =
                    new ReconstructDatabaseService(requestManager);

            ReconstructDatabaseRequest request = new ReconstructDatabaseRequest();
            request.setRetrieveFullHistory(mRetrieveFullHistory);
            service.queueRequest(request);
            // TODO: Chain this action before other action, without nesting within
            // other actions and avoiding extra round-trip to the server
            requestManager.doRequests();
            ReconstructDatabaseResponse response = service.getResponse();
            int numAssets = response.getNumAssets();

            List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
            for (int i = 0; i < numAssets; i++) {
                ids.add(response.getAssetIdentifier(i));
            }
            // An empty result leaves the local database untouched.
            if (numAssets > 0) {
                LocalAssetDatabase.updateFromReconstruct(mBaseActivity, ids);
            }

            // If we just retrieved the full history, then persist the update.
            if (mRetrieveFullHistory) {
                VendingApplication vendingApplication = VendingApplication.getVendingApplication();
                int vendingApplicationVersion = vendingApplication.getVersionCode();
                VendingPreferences.RECONCILED_VERSION.put(vendingApplicationVersion);
            }
        }

        @Override
        public void onException(Throwable e) {
            Log.w("Server error on AsynchReconstructDatabase: " + e);
        }
    }

    public static class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final Uri uri = intent.getData();
            final int status = DownloadManagerUtil.getStatus(context, uri);

            // The download's auth failure is treated as an expired token. The blocking
            // invalidation runs on its own thread, off the receiver's thread.
            if (DownloadManagerUtil.isStatusAuthFailure(status)) {
                // Token must have changed.  Invalidate our auth token for future
                // market API calls.
                new Thread() {
                    @Override
                    public void run() {
                        // Invalidate the cached token
                        VendingApplication.getVendingApplication()
                                 .invalidateAuthTokenBlocking(BaseActivity.AuthService.ANDROID_SECURE);
                    }
                }.start();
            } else if (DownloadManagerUtil.isStatusSuccess(status)) {
                // A new version has been downloaded, so clear the cache and broadcast the update
                BaseActivity.setBackgroundRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ServiceLocator.getCacheManager().clear();
                        Context context = VendingApplication.getVendingApplication();
                        // setPackage limits the update broadcast to this app's own package.
                        context.sendBroadcast(new Intent("com.market.market11.UPDATE_MARKET", uri)
                                .setPackage(context.getPackageName()));
                    }
                });
            }
        }
    }
}
