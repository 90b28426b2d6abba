package com.market.market11.model;

import android.net.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper that implements the logic to store and index LocalAsset collections.
 * This object is not synchronized on its own, users must implement any
 * necessary locking.
 */
public class LocalAssetLookup {
    private final HashMap<String, LocalAsset> mIdLookup = new HashMap<String, LocalAsset>();
    private final HashMap<String, HashMap<String, LocalAsset>> mPackageLookup =
            new HashMap<String, HashMap<String, LocalAsset>>();

    /**
     * Indexes the asset twice: by serverId, and by package name then serverId. One package can map
     * to several serverIds.
     */
    public void put(String serverId, LocalAsset asset) {
        mIdLookup.put(serverId, asset);
        String packageName = asset.getPackageName();
        HashMap<String, LocalAsset> indexSet = mPackageLookup.get(packageName);
        if (indexSet == null) {
            indexSet = new HashMap<String, LocalAsset>();
        }
        indexSet.put(serverId, asset);
        mPackageLookup.put(packageName, indexSet);
    }

    /**
     * Get a LocalAsset by serverId.
     *
     * @param serverId serverId of asset to retrieve.
     * @return the LocalAsset matching the id, or null if it is not found.
     */
    public LocalAsset getByServerId(String serverId) {
        return mIdLookup.get(serverId);
    }

    /**
     * Find the LocalAsset associated with the packageName, specifying the requested state, or the best available
     * state if AssetState is null.
     */
    public LocalAsset getByPackageName(String packageName, LocalAssetInfo.AssetState state) {
        HashMap<String, LocalAsset> indexSet = mPackageLookup.get(packageName);
        if (indexSet != null) {
            LocalAsset candidate = null;
            for (LocalAsset asset : indexSet.values()) {
                if (state == null) {
                    if (asset.getState().isDownloadingOrInstalling()) {
                        return asset;
                    }
                    candidate = asset;
                } else if (state == asset.getState()) {
                    return asset;
                }
            }
            return candidate;
        }
        return null;
    }

    public void clear() {
        mIdLookup.clear();
        mPackageLookup.clear();
    }

    public Collection<LocalAsset> getAll() {
        // Returns a snapshot, so callers can iterate after the cache lock is released.
        final Set<LocalAsset> set = new HashSet<LocalAsset>(mIdLookup.values());
        return Collections.unmodifiableCollection(set);
    }

    /**
     * Return the collection containing all assets for the given assetState.
     *
     * @param state the specific state to return
     * @return a collection of assets matching that state, never null
     */
    public Collection<LocalAsset> getAll(LocalAssetInfo.AssetState state) {
        // Never null; an empty collection when nothing matches.
        final Set<LocalAsset> set = new HashSet<LocalAsset>(mIdLookup.size());
        for (LocalAsset asset : mIdLookup.values()) {
            if (asset.getState() == state) {
                set.add(asset);
            }
        }
        return Collections.unmodifiableCollection(set);
    }

    /**
     * Find an asset local info by content uri. Return null if not found.
     */
    public LocalAsset getByUri(Uri contentUri) {
        // Linear scan over all assets.
        for (LocalAsset asset : mIdLookup.values()) {
            if (asset.getLocalInfo().getContentUri().equals(contentUri)) {
                return asset;
            }
        }

        return null;
    }

    /**
     * Removes from both indexes, and drops the package entry once it holds no more serverIds.
     */
    public LocalAsset remove(String serverId) {
        LocalAsset asset = mIdLookup.remove(serverId);
        if (asset != null) {
            HashMap<String, LocalAsset> indexSet = mPackageLookup.get(asset.getPackageName());
            if (indexSet != null) {
                indexSet.remove(serverId);
            }
            if (indexSet.isEmpty()) {
                mPackageLookup.remove(asset.getPackageName());
            }
        }
        return asset;
    }

    /**
     * A live view of the backing map; iterate it only while holding the owner's lock.
     */
    public Set<String> keySet() {
        return mIdLookup.keySet();
    }

    /**
     * Same as {@link #getByServerId}.
     *
     * @param key server ID key
     * @return the LocalAsset matching the id, or null if not found.
     */
    public LocalAsset get(String key) {
        return getByServerId(key);
    }
}
