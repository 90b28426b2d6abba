/*
 * Runs the local asset database's sync with the package manager on a background thread, one sync
 * at a time. onStartCommand uses the static mRunning flag under the class lock to drop starts
 * while a sync is under way. run clears mRunning and the persisted sync-required flag when it
 * finishes, then stops the service. installationOrUninstallationInitiated sets the sync-required
 * flag, isSyncRequired reads it, and test mode switches all of this off.
 */
package com.market.market11;

import android.content.Intent;
import android.os.IBinder;

import com.market.market11.api.LocalAssetDatabase;
import com.market.market11.compat.VendingService;
import com.market.market11.util.Log;
import com.market.market11.util.VendingPreferences;

/**
 * Syncs our local database of installed assets with the reality documented in the
 * package manager.
 *
 */
public class LocalDbSyncService extends VendingService implements Runnable {
    private static boolean mRunning = false;
    private static boolean mDeactivatedForTests = false;

    public static void deactivateForTests() {
        mDeactivatedForTests = true;
    }

    public static void activateAfterTests() {
        mDeactivatedForTests = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or test mode stops the service without syncing.
        if (intent == null || mDeactivatedForTests) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The check and set happen under one lock, so two starts arriving together launch only one
        // thread.
        synchronized (LocalDbSyncService.class) {
            if (mRunning) {
                return START_NOT_STICKY;
            }
            mRunning = true;
        }
        Thread t = new Thread(this, "Vending-LocalDbSyncService");
        t.start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        Log.d("Syncing local DB with package manager...");
        LocalAssetDatabase db = ServiceLocator.getLocalAssetDatabase();
        db.syncWithPackageManager(this);

        // LocalDbSyncService could be started again just now. This is a benign race condition.
        mRunning = false;
        setIsSyncRequired(false);

        Log.d("Syncing done.");
        stopSelf();
    }

    public static boolean isSyncRequired() {
        // In test mode this reports false regardless of the stored flag.
        return mDeactivatedForTests ? false : (VendingPreferences.DB_SYNC_REQUIRED.get());
    }

    public static void installationOrUninstallationInitiated() {
        if (!mDeactivatedForTests) {
            setIsSyncRequired(true);
        }
    }

    private static void setIsSyncRequired(boolean flag) {
        VendingPreferences.DB_SYNC_REQUIRED.put(flag);
    }
}
