package com.market.market11;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.market.market11.model.ContentSyncRequest;
import com.market.market11.model.LocalAsset;
import com.market.market11.util.Sha1Util;
import com.market.market11.util.VendingPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the content sync that tells the server which apps this device has: the state of every
 * app the market knows locally, and the system apps when their list changed since the last sync.
 * Everything goes in a fixed order, so the same apps give the same request.
 */
public class ContentSyncProducer {

    /**
     * Set by every getContentSyncRequest, whether or not that request carried the system apps.
     */
    private int mLastComputedSystemAppsHash;

    /**
     * The content sync of the apps on the device now.
     */
    public ContentSyncRequest getContentSyncRequest(PackageManager pm) {
        ContentSyncRequest request = new ContentSyncRequest();

        // Sorted on a copy, by asset id, so the request order does not depend on how getAll orders
        // them.
        List<LocalAsset> assets = new ArrayList<LocalAsset>(LocalAsset.getAll());
        Collections.sort(assets, new Comparator<LocalAsset>() {
            public int compare(LocalAsset a, LocalAsset b) {
                return a.getAssetId().compareTo(b.getAssetId());
            }
        });
        for (LocalAsset asset : assets) {
            // A time of zero or less is sent as null: no time known.
            request.addAssetState(asset.getAssetId(), asset.getPackageName(),
                    asset.getVersionCode(), asset.getState(),
                    asset.getInstallTime() > 0 ? Long.valueOf(asset.getInstallTime()) : null,
                    asset.getUninstallTime() > 0 ? Long.valueOf(asset.getUninstallTime()) : null,
                    asset.getReferrer());
        }

        List<PackageInfo> systemApps = new ArrayList<PackageInfo>();
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            // Packages without applicationInfo are skipped.
            if (pi.applicationInfo != null
                    && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                systemApps.add(pi);
            }
        }
        // Sorting makes the hash below independent of the order the package manager lists packages
        // in.
        Collections.sort(systemApps, new PackageInfoComparator());
        List<List<String>> systemAppHashes = new ArrayList<List<String>>();
        // A rolling hash over the sorted apps: for two apps with string hashes h1 and h2 it is 31
        // * (31 * 1 + h1) + h2 = 961 + 31 * h1 + h2. A change of name, version code or signature
        // hash changes it, barring collisions.
        int hash = 1;
        for (PackageInfo pi : systemApps) {
            List<String> signatureHashes = new ArrayList<String>();
            if (pi.signatures != null) {
                for (Signature signature : pi.signatures) {
                    // Each signature is hashed on its own, in the order the package manager gives
                    // them.
                    signatureHashes.add(Sha1Util.secureHash(signature.toByteArray()));
                }
            }
            // Index i here matches index i of systemApps; the loop below relies on that.
            systemAppHashes.add(signatureHashes);
            hash = 31 * hash + (pi.packageName + ":" + pi.versionCode + ":" + signatureHashes)
                    .hashCode();
        }
        mLastComputedSystemAppsHash = hash;

        // The system apps are sent only when the hash differs from the stored one.
        if (hash != VendingPreferences.LAST_SYSTEM_APPS_HASH.get()) {
            for (int i = 0; i < systemApps.size(); i++) {
                request.addSystemApp(systemApps.get(i).packageName, systemApps.get(i).versionCode,
                        systemAppHashes.get(i));
            }
        }
        return request;
    }

    /**
     * The hash of the system apps that the last getContentSyncRequest found.
     */
    public int getLastComputedSystemAppsHash() {
        return mLastComputedSystemAppsHash;
    }
}
