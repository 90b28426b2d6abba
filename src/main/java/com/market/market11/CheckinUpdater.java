package com.market.market11;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.collect.Lists;
import com.google.common.io.protocol.ProtoBuf;
import com.market.market11.api.ApiException;
import com.market.market11.api.AssetService;
import com.market.market11.api.ContentSyncService;
import com.market.market11.api.RequestManager;
import com.market.market11.cache.CacheManager;
import com.market.market11.compat.MarketCheckinHelper;
import com.market.market11.compat.VendingGservicesKeys;
import com.market.market11.model.ApiDefsMessageTypes;
import com.market.market11.model.Asset;
import com.market.market11.model.ContentSyncRequest;
import com.market.market11.model.ContentSyncResponse;
import com.market.market11.model.RequestProperties;
import com.market.market11.util.Log;
import com.market.market11.util.VendingPreferences;
import com.market.market11.util.WorkService;

import java.io.IOException;
import java.util.List;

/**
 * Updates checkin (content sync) information and autoupdating of installed
 * applications.
 */
public class CheckinUpdater {

    /**
     * Single shared instance, created lazily by get(Context) and only replaced by constructing one
     * directly in the package.
     */
    private static CheckinUpdater sInstance = null;

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final CacheManager mCacheManager;
    private final RequestManager mRequestManager;
    private final WorkService mWorkService;
    private final ContentSyncProducer mContentSyncProducer;

    /**
     * Both flags are volatile because update() and setEnabled() can be called from different
     * threads than the checkin runnable.
     */
    private volatile boolean mCheckinEnabled = true;
    /**
     * Records that a checkin was asked for while disabled, so that enabling can replay it once.
     */
    private volatile boolean mCheckinOnEnable = false;

    /**
     * Only the first call builds the dependencies and uses its Context; later calls return the
     * same instance and ignore the argument.
     */
    public static synchronized CheckinUpdater get(Context context) {
        if (sInstance == null) {
            CacheManager cacheManager = ServiceLocator.getCacheManager();
            RequestManager requestManager = new RequestManager(
                    ServiceLocator.getVendingApplication().getApiClientContext(),
                    ServiceLocator.getGoogleHttpClient(), cacheManager);
            ContentSyncProducer contentSyncProducer = new ContentSyncProducer();
            sInstance = new CheckinUpdater(context, context.getPackageManager(),
                    cacheManager, requestManager, WorkService.get(), contentSyncProducer);
        }
        return sInstance;
    }

    /* package */CheckinUpdater(Context context, PackageManager packageManager,
                                CacheManager cacheManager, RequestManager requestManager, WorkService workService,
                                ContentSyncProducer contentSyncProducer) {
        mContext = context;
        mPackageManager = packageManager;
        mCacheManager = cacheManager;
        mRequestManager = requestManager;
        mWorkService = workService;
        mContentSyncProducer = contentSyncProducer;
    }

    /**
     * If force is true, a checkin will be done even if it would result in
     * duplicate content sync request. If false and the hash of the request
     * hasn't changed since last checkin, then checkin won't be done.
     * 计算符合要求的安装app，并发送到Market srv
     */
    public void update(boolean force) {
        // Dropping the stored hash means performCheckin has nothing to compare against, so an
        // unchanged request is still sent.
        if (force) {
            VendingPreferences.LAST_CHECKIN_HASH.remove();
        }
        // The flag is set before any early exit so that a deferred, failed or suppressed checkin
        // stays pending for updateIfNecessary.
        VendingPreferences.CHECKIN_NEEDED.put(true);
        // Don't do this if not enabled, we'll mark it for a checkin when
        // enabled.
        if (!mCheckinEnabled) {
            mCheckinOnEnable = true;
        } else {
            mWorkService.runThreadAsService(mContext, new Runnable() {
                @Override
                public void run() {
                    synchronized (CheckinUpdater.this) {
                        performCheckin();
                    }
                }
            });
        }
    }

    /**
     * Kicks off a checkin in the background if it is necessary.
     */
    public static void updateIfNecessary(Context context) {
        // Cheap preference check first, so the singleton and its request objects are only built
        // when a checkin is pending.
        if (VendingPreferences.CHECKIN_NEEDED.get()) {
            CheckinUpdater checkinUpdater = CheckinUpdater.get(context);
            checkinUpdater.update(false);
        }
    }

    /**
     * Set to true to enable checkin. Prevents checkin on app installs and
     * uninstalls that may happen out of our control when a background process
     * is not active.
     */
    public void setEnabled(boolean value) {
        boolean wasEnabled = mCheckinEnabled;
        // The new value is stored before calling update() so that update() takes the enabled
        // branch and runs the checkin.
        mCheckinEnabled = value;
        // Only a disabled-to-enabled transition replays a deferred checkin; re-enabling when
        // already enabled does nothing.
        if (!wasEnabled && value && mCheckinOnEnable) {
            update(false /* force */);
        }
        // Cleared on every call, including when disabling, so a deferral is replayed at most once.
        // CHECKIN_NEEDED still keeps the work pending.
        mCheckinOnEnable = false;
    }

    /**
     * Performs a checkin to upload the set of system and user applications to
     * the Market server.
     * <p>
     * A ContentSyncRequest proto that contains the payload for
     * all those applications is created and then either directly sent to the
     * Market server or wrapped in a REQUEST_PROTO and written to the checkin
     * database to be sent in the background.
     */
    private void performCheckin() {
        // A null request ends the checkin silently and leaves CHECKIN_NEEDED set.
        ContentSyncRequest request = mContentSyncProducer
                .getContentSyncRequest(mPackageManager);
        // Read right after getContentSyncRequest, because it reports the hash computed by that
        // call.
        int newSystemAppsHash = mContentSyncProducer
                .getLastComputedSystemAppsHash();
        if (request != null) {
            // Duplicate detection relies only on hashCode equality, so two different requests with
            // equal hashes are also suppressed.
            int thisCheckinHash = request.hashCode();
            if (VendingPreferences.LAST_CHECKIN_HASH.exists()) {
                int lastCheckinHash = VendingPreferences.LAST_CHECKIN_HASH.get();
                if (lastCheckinHash == thisCheckinHash) {
                    // No point contacting the Market server. The request we're
                    // going to send is the same one we did last time, which
                    // means we already did a checkin for this set of installed
                    // apps.
                    Log.d("Suppressing duplicate checkin");
                    // Returns without clearing CHECKIN_NEEDED, so later updateIfNecessary calls
                    // rebuild the request and compare again.
                    return;
                }
            }

            // A service flag chooses between sending now and handing the request to the checkin
            // database to be sent later.
            boolean directCheckin = VendingGservicesKeys.VENDING_DIRECT_CHECKIN.get();
            // Stays 0 on the indirect path, because that path gets no server reply, so no update
            // check follows it.
            int numAvailableUpdates = 0;
            try {
                if (directCheckin) {
                    numAvailableUpdates = sendContentSyncRequest(request);
                } else {
                    sendContentSyncViaCheckin(request);
                }
            } catch (ApiException e) {
                Log.d("%s: %s", (directCheckin ? "direct" : "indirect"),
                        e.toString());
                // CHECKIN_NEEDED stays set, so the checkin is retried later.
                return;
            } catch (IOException e) {
                Log.d("%s: %s", (directCheckin ? "direct" : "indirect"),
                        e.toString());
                // CHECKIN_NEEDED stays set, so the checkin is retried later.
                return;
            }
            // The three preferences are written only after a successful send. Any exception above
            // returns first, leaving the old hash and the pending flag in place.
            VendingPreferences.CHECKIN_NEEDED.put(false);
            VendingPreferences.LAST_CHECKIN_HASH.put(thisCheckinHash);
            VendingPreferences.LAST_SYSTEM_APPS_HASH.put(newSystemAppsHash);
            // The update check runs on the same worker thread, straight after a direct checkin
            // that reported updates.
            if (numAvailableUpdates > 0) {
                performUpdateCheck();
            }
        }
    }

    private void sendContentSyncViaCheckin(ContentSyncRequest contentSyncRequest)
            throws IOException {
        // Layout: field 2 is a group whose field 9 holds the content sync request; field 1 holds
        // the request properties.
        ProtoBuf wrapper = new ProtoBuf(ApiDefsMessageTypes.REQUEST_PROTO);
        ProtoBuf groupData = wrapper.createGroup(2);
        groupData.setProtoBuf(9, contentSyncRequest.getRequestProto());
        wrapper.addProtoBuf(2, groupData);
        RequestProperties requestProperties = VendingApplication
                .getVendingApplication().getApiClientContext()
                .getRequestProperties(true);
        wrapper.setProtoBuf(1, requestProperties.getProtoBuf());

        // URL-safe alphabet with no '=' padding and no line breaks gives a single-line string. For
        // example, 4 bytes encode to 6 characters instead of 8.
        String checkinProtoString = Base64.encodeToString(wrapper.toByteArray(),
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        MarketCheckinHelper.updateCheckinDatabase(mContext,
                checkinProtoString);
    }

    private int sendContentSyncRequest(ContentSyncRequest request)
            throws ApiException, IOException {
        ContentSyncService contentSyncService = new ContentSyncService(
                mRequestManager);
        // The request is only queued here. doRequests() sends it, blocking this thread, and throws
        // on failure before the response is read.
        contentSyncService.queueContentSync(request);
        mRequestManager.doRequests();
        ContentSyncResponse contentSyncResponse = contentSyncService
                .getContentSyncResponse();
        return contentSyncResponse.getNumUpdatesAvailable();
    }

    /**
     * Checks to see if there are updates for any user applications. If so, and
     * they can be automatically performed based on the user's policy and the
     * state of the device, updates will be initiated.  If user interaction
     * is required to do updates, UI will be shown to the user.
     */
    public void checkForUpdates() {
        // Runs on a worker thread because performUpdateCheck makes blocking network calls.
        mWorkService.runThreadAsService(mContext, new Runnable() {
            @Override
            public void run() {
                performUpdateCheck();
            }
        });

    }

    private void performUpdateCheck() {
        AssetService assetService = new AssetService(mRequestManager,
                mCacheManager);
        // Filled by the receiver while doRequests() runs below; it is read only after doRequests()
        // returns.
        final List<Asset> myDownloads = Lists.newArrayList();
        assetService.queueGetMyDownloads(new AssetService.GetAssetsReceiver() {
            @Override
            public void onGetAssetsResponse(List<Asset> assets,
                                            List<Asset> incompleteDownloads) {
                myDownloads.addAll(assets);
            }
        }, null);
        try {
            mRequestManager.doRequests();
        } catch (ApiException e) {
            Log.d(e.toString());
            // On failure nothing is scheduled or notified, and LAST_UPDATE_CHECK_TIME keeps its
            // old value.
            return;
        } catch (IOException e) {
            Log.d(e.toString());
            return;
        }

        List<Asset> needsUpdate = Lists.newArrayList();
        int numUpdates = 0;
        // Assets that can auto-update are not counted in numUpdates, so the notification only
        // covers updates that need the user.
        for (Asset asset: myDownloads) {
            // Get the update policy of the installed asset, and add it to
            // the needsUpdate collection if it can be auto updated.
            // If we can't auto update, call it out specially to show the
            // notification to the user.
            if (asset.canAutoUpdate(mContext)) {
                needsUpdate.add(asset);
            } else if (asset.isUpdate()) {
                ++numUpdates;
            }
        }

        // Schedule an autoupdate for the assets that can be autoupdated in
        // the background.
        for (Asset asset : needsUpdate) {
            Log.i("Auto updating " + asset.getApplicationPackageName());
            ServiceLocator.getAsynchRequestRunner().runRequest(
                    new GetAssetAsynchRequest(
                            asset, null /* No download progress delegate. */));
        }

        // Show the notification to let the user know they have updates to do.
        notifyUpdatesAvailable(mContext, numUpdates);
        // Recorded after every successful fetch, even when nothing needed updating.
        VendingPreferences.LAST_UPDATE_CHECK_TIME.put(System.currentTimeMillis());
    }

    /**
     * Notify the user if there are app updates available, if they have opted
     * to show this indication.
     */
    private static void notifyUpdatesAvailable(
            Context context, int numUpdatesAvailable) {
        // Nothing is shown when the count is 0 or the user has turned update notifications off.
        if (numUpdatesAvailable > 0
                && VendingPreferences.NOTIFY_UPDATES.get()) {
            String title = context.getString(
                    R.string.updates_available_notification_title);
            String text = context.getString(
                    R.string.updates_available_notification_text);
            String ticker = context.getString(
                    R.string.updates_available_notification_ticker);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, MyDownloadsActivity.class);
            ServiceLocator.getVendingNotificationManager().showNotification(
                    context, intent, "mydownloads", ticker, title, text,
                    R.drawable.download_icon);
        }
    }
}
