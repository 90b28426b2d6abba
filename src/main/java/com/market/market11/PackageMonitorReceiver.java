package com.market.market11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.market.market11.model.Asset;
import com.market.market11.model.LocalAssetCache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves the local state of the market's assets when packages are added, replaced or removed,
 * and reports the change to the server.
 */
public class PackageMonitorReceiver extends BroadcastReceiver {

    /** Packages of a batch install, whose installs are announced together by the caller. */
    private static final Set<String> sExpectedBatchInstalls = new HashSet<String>();

    /**
     * Registers the packages of a batch install, so that no notification is posted for each.
     */
    public static void setExpectedBatchInstalls(Context context, List<Asset> assets) {
        // Held under the set's own lock, since registration and onReceive can run on different
        // threads.
        synchronized (sExpectedBatchInstalls) {
            for (Asset asset : assets) {
                sExpectedBatchInstalls.add(asset.getApplicationPackageName());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a package uri are ignored.
        if (intent.getData() == null) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        // Any action other than PACKAGE_REMOVED counts as an install.
        boolean installed = !Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction());
        if (!installed && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The PACKAGE_ADDED that follows a replace reports the new version.
            return;
        }
        synchronized (sExpectedBatchInstalls) {
            // The first broadcast for the package takes its entry out, whether or not it was
            // registered.
            sExpectedBatchInstalls.remove(packageName);
        }
        // The cached entry is dropped before the database is synced with the package manager.
        LocalAssetCache.get().invalidate(packageName);
        // A checkin follows only when the sync reports a change.
        if (ServiceLocator.getLocalAssetDatabase().syncWithPackageManager(context, packageName,
                installed)) {
            CheckinUpdater.get(context).update(false);
        }
    }
}
