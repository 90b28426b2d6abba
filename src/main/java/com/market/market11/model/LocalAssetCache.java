/*
 * Keeps an in-memory index of locally recorded assets joined with their installed package data
 * from PackageManager, held as a process-wide singleton that init creates and get returns.
 * Refreshes run on new background threads started by invalidate: a null package name rebuilds the
 * whole index from Asset's local records and the installed package list, and any other name
 * re-reads just that package. Readers and refreshes share one LocalAssetLookup under this object's
 * monitor, and each refresh writes to it inside that lock, so queries see either the old or the
 * new contents. localDbUpdate refreshes one asset by server id on the caller's thread and then
 * tells the single registered listener.
 */
package com.market.market11.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.market.market11.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory cache of the installed packages on the device.
 * <p/>
 * <p> Calls to get(), getByPackageName() et al are synchronized on the same monitor as the method which replaces
 * the underlying collection, so readers never see a partially rebuilt cache.
 */
public class LocalAssetCache implements AbstractLocalAssetCache {

    /**
     * Callback told of an asset's new state after localDbUpdate has refreshed that asset; it runs
     * on whatever thread called localDbUpdate.
     */
    public interface AssetStateListener {
        public void onAssetStateChanged(String serverId, LocalAssetInfo.AssetState state);
    }

    /**
     * When true, the constructor registers a receiver that logs the index on a "dumpcache"
     * broadcast, and buildCache logs which package names appear only in the local records or only
     * in PackageManager.
     */
    private static boolean DEBUG = false;

    private final PackageManager mPackageManager;
    /**
     * Indexed by server id and by package name; it has no locking of its own, so every read and
     * write here holds this object's monitor.
     */
    private final LocalAssetLookup mLookup = new LocalAssetLookup();
    private AssetStateListener mListener;
    private static AbstractLocalAssetCache sInstance = null;

    /**
     * Must run once before get; a second call without uninit throws IllegalStateException. The
     * first rebuild is only started here, so get can return an instance whose index is still
     * empty.
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("already inited");
        }
        sInstance = new LocalAssetCache(context);
        sInstance.invalidate(null);
    }

    /**
     * After this, get throws until init runs again.
     */
    public static synchronized void uninit() {
        sInstance = null;
    }

    /** Return a usable instance of the LocalAssetCache. */
    public static synchronized AbstractLocalAssetCache get() {
        if (sInstance == null) {
            throw new IllegalStateException("get is called before LocalAssetCache singleton is initialized");
        }
        return sInstance;
    }

    private LocalAssetCache(Context context) {
        mPackageManager = context.getPackageManager();
        if (DEBUG) {
            registerCacheDumperBroadcastReceiver(context);
        }
    }

    @Override
    public void invalidate(final String packageName) {
        // Updating the cache queries PackageManager, so do it on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (packageName == null) {
                    buildCache();
                } else {
                    updateOnePackage(packageName);
                }
            }
        }).start();
    }

    /** Grab PackageInfo for a package name. Return null on errors. */
    private PackageInfo getPackageInfoFromPM(String packageName) {
        // A package PackageManager does not know yields null, so callers treat it as not
        // installed.
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignored.
        }
        return packageInfo;
    }

    private void updateOnePackage(String packageName) {
        // -1 is passed as the version code when the package is not installed.
        int vc = -1;
        PackageInfo pi = getPackageInfoFromPM(packageName);
        if (pi != null) {
            vc = pi.versionCode;
        }

        LocalAssetInfo lai = Asset.getLocalInfoByPackageName(packageName, vc);
        if (lai == null) {
            Log.d("No local info for " + packageName);
        } else {
            String serverId = lai.getServerId();
            synchronized (this) {
                // A package PackageManager no longer knows is dropped under its local record's
                // server id; otherwise that entry is replaced with fresh package data.
                if (pi == null) {
                    mLookup.remove(serverId);
                } else {
                    LocalAsset asset = new LocalAsset(pi, lai);
                    mLookup.put(serverId, asset);
                    Log.v("%s/%s updated", serverId, packageName);
                }
            }
        }
    }

    /**
     * Update one in the cache, even if it is not currently in the cache.
     */
    private synchronized void updateOneAsset(String assetId) {
        // Unlike updateOnePackage, the whole method holds the monitor, including the
        // PackageManager query, so readers wait meanwhile. A record with no local info is removed;
        // one with info is stored even when its package is not installed, with a null PackageInfo.
        LocalAssetInfo lai = Asset.getLocalInfoById(assetId);
        if (lai == null) {
            Log.d("No local info for " + assetId);
            mLookup.remove(assetId);
        } else {
            String packageName = lai.getPackageName();
            PackageInfo pi = getPackageInfoFromPM(packageName);
            LocalAsset asset = new LocalAsset(pi, lai);
            mLookup.put(assetId, asset);
            Log.v("%s (%s) updated", assetId, pi == null ? "<no package>" : pi.packageName);
        }
    }

    /**
     * Does all Asset and PackageManager queries before taking the lock, then clears and refills
     * the index in one synchronized block.
     */
    private void buildCache() {
        // Asset info records keyed by packageName
        Map<String, LocalAssetInfo> assetInfos = new HashMap<String, LocalAssetInfo>();
        Collection<LocalAssetInfo> lais = Asset.getLocalInfoForAll();
        for (LocalAssetInfo lai : lais) {
            if (lai.getPackageName() == null) {
                Log.d("no package name for %s", lai);
                continue;
            }
            // If two records share a package name, the one seen later in iteration replaces the
            // earlier.
            assetInfos.put(lai.getPackageName(), lai);
        }

        // Package info records keyed by packageName
        Map<String, PackageInfo> packageInfos = new HashMap<String, PackageInfo>();
        // GET_PERMISSIONS matches the flag used for single-package lookups, so entries built
        // either way carry the same package data.
        List<PackageInfo> installedPackages = mPackageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo packageInfo : installedPackages) {
            packageInfos.put(packageInfo.packageName, packageInfo);
        }

        if (DEBUG) {
            Set<String> assetInfosOnly = new HashSet<String>(assetInfos.keySet());
            assetInfosOnly.removeAll(packageInfos.keySet());
            Set<String> packageInfosOnly = new HashSet<String>(packageInfos.keySet());
            packageInfosOnly.removeAll(assetInfos.keySet());

            Log.d("In local: %s", assetInfos.keySet());
            Log.d("In PM: %s", packageInfos.keySet());
            Log.d("In local only: %s", assetInfosOnly);
            Log.d("In PM only: %s", packageInfosOnly);
        }

        // Build the cache
        synchronized (this) {
            // Clearing and refilling in the same block keeps readers from seeing the empty index
            // in between.
            mLookup.clear();
            // Only package names with a local record are indexed; installed packages unknown
            // locally are left out. Example: a record for "a" in state UNINSTALLED with no
            // installed package is kept with a null PackageInfo, while a record in state INSTALLED
            // with no installed package is skipped.
            for (String packageName : assetInfos.keySet()) {
                PackageInfo packageInfo = packageInfos.get(packageName);
                LocalAssetInfo assetInfo = assetInfos.get(packageName);
                if (assetInfo == null) {
                    Log.d("No local info for package \"%s\"!", packageName);
                    continue;
                } else if (packageInfo == null) {
                    if (assetInfo.getState() == LocalAssetInfo.AssetState.INSTALLED) {
                        Log.d("No package info for INSTALLED asset %s (%s)", assetInfo.getServerId(), packageName);
                        continue;
                    }
                }
                mLookup.put(assetInfo.getServerId(), new LocalAsset(packageInfo, assetInfo));
            }
        }
    }

    @Override
    public synchronized Collection<LocalAsset> getAll() {
        // LocalAssetLookup copies the entries into a new unmodifiable set under this lock, so
        // later refreshes do not change what the caller holds.
        return mLookup.getAll();
    }

    @Override
    public synchronized Collection<LocalAsset> getAll(LocalAssetInfo.AssetState state) {
        return mLookup.getAll(state);
    }

    @Override
    public synchronized LocalAsset getByPackageName(String packageName, LocalAssetInfo.AssetState state) {
        // With a null state the lookup prefers a downloading, installing or download-pending entry
        // for the package, and otherwise returns any entry for it.
        return mLookup.getByPackageName(packageName, state);
    }

    @Override
    public synchronized LocalAsset getById(String serverId) {
        return mLookup.get(serverId);
    }

    @Override
    public synchronized LocalAsset getByUri(Uri contentUri) {
        // Scans every entry comparing content URIs, so cost grows with the size of the index.
        return mLookup.getByUri(contentUri);
    }

    @Override
    public ApplicationInfo getAppInfo(String packageName) {
        ApplicationInfo ai = null;
        try {
            // Asks PackageManager on each call rather than the index; flags 0 request no extra
            // data, and an unknown package gives null.
            ai = mPackageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Ignored - if app is not found, ai will be null.
        }
        return ai;
    }

    @Override
    public void localDbUpdate(String serverId, LocalAssetInfo.AssetState newState) {
        // The refresh finishes on the caller's thread before the listener is told; a null newState
        // refreshes without notifying.
        updateOneAsset(serverId);
        if (mListener != null && newState != null) {
            mListener.onAssetStateChanged(serverId, newState);
        }
    }

    @Override
    public void setListener(AssetStateListener l) {
        // Written without the lock; only one listener is kept, and each call replaces the previous
        // one.
        mListener = l;
    }

    private synchronized void dump() {
        Log.d("************** ASSET CACHE ***************");
        // Runs under the monitor, so iterating the key set cannot overlap a refresh.
        for (String serverId : mLookup.keySet()) {
            LocalAsset asset = mLookup.get(serverId);
            Log.d("%s: v=%d (packageName=%s)", serverId, asset.getLocalInfo().getVersionCode(),
                    asset.getLocalInfo().getPackageName());
        }
        Log.d("******************************************");
    }

    private class CacheDumper extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dump();
        }
    }

    private void registerCacheDumperBroadcastReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dumpcache");

        context.registerReceiver(new CacheDumper(), intentFilter);
    }

}
