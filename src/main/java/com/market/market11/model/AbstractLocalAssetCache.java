package com.market.market11.model;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.Collection;

/**
 * Interface for the cache of the user's owned assets.
 */
public interface AbstractLocalAssetCache {
    /**
     * Get the ApplicationInfo for the given package name.
     */
    ApplicationInfo getAppInfo(String packageName);

    /**
     * Get the LocalAsset for this given Android package name.
     *
     * @param packageName The android package name.
     * @param assetState An AssetState to filter on, or null.
     * @return The matching LocalAsset.
     */
    LocalAsset getByPackageName(String packageName, LocalAssetInfo.AssetState assetState);

    /**
     * Get the LocalAsset for this given Market asset id.
     *
     * @param assetId The market asset id.
     * @return The matching LocalAsset.
     */
    LocalAsset getById(String assetId);

    /**
     * Get the LocalAsset for this given Android URI.
     *
     * @param uri The android content URI for this local asset.
     * @return The matching LocalAsset.
     */
    LocalAsset getByUri(Uri uri);

    /**
     * Get all the LocalAssets for this assetState.
     *
     * @param assetState The asset state to filter on.
     * @return A collection of LocalAssets for this assetState.
     */
    Collection<LocalAsset> getAll(LocalAssetInfo.AssetState assetState);

    /**
     * Get all the LocalAssets.
     */
    Collection<LocalAsset> getAll();

    /**
     * Drops any cached entry for this package so the next lookup reflects current state.
     */
    void invalidate(String packageName);

    /**
     * Attempt to update the local asset database with a requested state.
     *
     * @param packageName The asset to set the state for.
     * @param newState The new state to set.
     */
    void localDbUpdate(String packageName, LocalAssetInfo.AssetState newState);

    /**
     * Replaces the listener notified of asset state changes.
     */
    void setListener(LocalAssetCache.AssetStateListener assetStateListener);
}
