/*
 * Pairs a package's PackageInfo with its market-specific LocalAssetInfo. Getters read from the
 * local info and fall back to null, 0, false or AutoUpdateState.DEFAULT when it is absent. The
 * static lookups all go through the shared LocalAssetCache. The setters write through static Asset
 * methods keyed by asset id or package name. addPendingDownload inserts a database row and then
 * fetches the new asset back through the cache.
 */
package com.market.market11.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.market.market11.ServiceLocator;
import com.market.market11.VendingApplication;
import com.market.market11.api.LocalAssetDatabase;
import com.market.market11.util.Log;

import java.util.Collection;

/**
 * Wrapper class around PackageInfo and LocalAssetInfo.
 */
public class LocalAsset {

    /** Package info object for this local asset, can be null. */
    private PackageInfo mPackageInfo;

    /** Local asset info object with Market-specific information. */
    private LocalAssetInfo mLocalInfo;
    
    /**
     * Neither argument is checked. The getters cope with null local info, and isSystemApp copes
     * with null package info.
     */
    public LocalAsset(PackageInfo pi, LocalAssetInfo lai) {
        this.mPackageInfo = pi;
        this.mLocalInfo = lai;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public LocalAssetInfo getLocalInfo() {
        return mLocalInfo;
    }

    public static Collection<LocalAsset> getAll() {
        return LocalAssetCache.get().getAll();
    }

    public static Collection<LocalAsset> getAll(LocalAssetInfo.AssetState state) {
        return LocalAssetCache.get().getAll(state);
    }

    public static LocalAsset getById(String assetId) {
        return LocalAssetCache.get().getById(assetId);
    }

    public static LocalAsset getByUri(Uri uri) {
        return LocalAssetCache.get().getByUri(uri);
    }

    /**
     * The server id serves as the asset id. It is null when there is no local info, and that null
     * is then passed on by the id-keyed setters.
     */
    public String getAssetId() {
        return (mLocalInfo == null) ? null : mLocalInfo.getServerId();
    }

    public String getPackageName() {
        return (mLocalInfo == null) ? null : mLocalInfo.getPackageName();
    }

    public int getVersionCode() {
        return (mLocalInfo == null) ? 0 : mLocalInfo.getVersionCode();
    }

    public LocalAssetInfo.AssetState getState() {
        return (mLocalInfo == null) ? null : mLocalInfo.getState();
    }

    public Uri getUri() {
        return (mLocalInfo == null) ? null : mLocalInfo.getContentUri();
    }

    public String getSignatureAndSize() {
        return (mLocalInfo == null) ? null : mLocalInfo.getSignatureAndSize();
    }

    public String getReferrer() {
        return (mLocalInfo == null) ? null : mLocalInfo.getReferrer();
    }

    public boolean isForwardLocked() {
        return (mLocalInfo == null) ? false : mLocalInfo.isForwardLocked();
    }

    public LocalAssetInfo.AutoUpdateState getAutoUpdateState() {
        return (mLocalInfo == null) ? LocalAssetInfo.AutoUpdateState.DEFAULT : mLocalInfo.getAutoUpdateState();
    }

    /**
     * Unboxes the stored timeout. Both missing local info and a null timeout give 0.
     */
    public long getRefundTimeout() {
        if (mLocalInfo != null) {
            Long refundTimeout = mLocalInfo.getRefundTimeout();
            if (refundTimeout != null) {
                return refundTimeout;
            }
        }
        return 0;
    }

    public String getSource() {
        return (mLocalInfo == null) ? null : mLocalInfo.getSource();
    }

    /* return true if this Asset is a SystemApp*/
    public boolean isSystemApp() {
        // Without package info there is no package name to ask the cache about.
        if (mPackageInfo == null) {
          return false;
        }
        AbstractLocalAssetCache instance = LocalAssetCache.get();
        ApplicationInfo appInfo = instance.getAppInfo(mPackageInfo.packageName);
        if (appInfo == null) {
          return false;
        }
        // A package counts as a system app only if the FLAG_SYSTEM bit is set in its flags.
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public long getInstallTime() {
        return (mLocalInfo == null) ? 0 : mLocalInfo.getInstallTime();
    }

    public long getUninstallTime() {
        return (mLocalInfo == null) ? 0 : mLocalInfo.getUninstallTime();
    }

    /**
     * This and the following setters don't change mLocalInfo themselves. Current values come from
     * looking the asset up again through the cache.
     */
    public void setState(LocalAssetInfo.AssetState state) {
        Asset.setStateById(getAssetId(), state);
    }

    public void setVersionCode(int version) {
        // Passes the current state back so that only the version changes. The int is widened to
        // long for the call.
        Asset.setStateById(getAssetId(), getState(), null, (long) version);
    }

    public void setUri(Uri uri, String signatureAndSize) {
        Asset.setUriById(getAssetId(), uri, signatureAndSize);
    }

    /**
     * Unlike the other setters, this one is keyed by package name rather than asset id.
     */
    public void setRefundTimeout(Long refundTimeout) {
        Asset.setRefundTimeoutByPackageName(getPackageName(), refundTimeout);
    }

    public void setSize(int size) {
        Asset.setSizeById(getAssetId(), size);
    }

    /**
     * Gets the asset IDs of the given collection of local assets.
     */
    public static String[] getIds(Collection<LocalAsset> assets) {
        // The array has one slot per asset, in iteration order. A slot is null for an asset
        // without local info.
        String[] ids = new String[assets.size()];
        int i = 0;
        for (LocalAsset asset : assets) {
            ids[i++] = asset.getAssetId();
        }
        return ids;
    }

    /**
     * Inserts a local asset object into the local asset database for an asset
     * that has a pending download.
     * 
     * @param downloadInfo
     *            The DownloadInfo representing the download being pended
     * @return The inserted LocalAsset representation
     */
    public static LocalAsset addPendingDownload(DownloadInfo downloadInfo) {
        // The referrer is looked up by package name before the insert, so the new row carries it.
        String referrer = VendingApplication.getVendingApplication().getPackageReferrer(
                downloadInfo.getPackageName());
        LocalAssetDatabase localAssetDB = ServiceLocator.getLocalAssetDatabase();
        // The row starts with Uri.EMPTY as its content URI and stores the download type as its int
        // value.
        localAssetDB.insertDownloadPendingAsset(downloadInfo.getAssetId(),
                downloadInfo.getPackageName(), Uri.EMPTY, downloadInfo.getType().getValue(),
                downloadInfo.isForwardLocked(), downloadInfo.getRefundTimeout(), referrer,
                downloadInfo.getSource());
        // Reading back by id through the cache gives the caller the stored form. If the lookup
        // fails, only an error is logged and null is returned, so callers must check for null.
        LocalAsset newLocalAsset = LocalAsset.getById(downloadInfo.getAssetId());
        if (newLocalAsset == null) {
            Log.e("Didn't find LocalAsset after insert!");
        }
        return newLocalAsset;
    }

    @Override
    public String toString() {
        // With no local info this gives "null (null:0) [null]". With id 123, package
        // com.example.app and version 3 it starts "123 (com.example.app:3)".
        return String.format("%s (%s:%d) [%s]", getAssetId(), getPackageName(),
                getVersionCode(), getState());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Copies the PackageInfo field by field. Arrays and applicationInfo are shared by
        // reference, not duplicated, while the local info is copied through copy(). Both fields
        // must be non-null here, unlike in the getters.
        PackageInfo pi = new PackageInfo();
        pi.packageName = mPackageInfo.packageName;
        pi.versionCode = mPackageInfo.versionCode;
        pi.versionName = mPackageInfo.versionName;
        pi.sharedUserId = mPackageInfo.sharedUserId;
        pi.sharedUserLabel = mPackageInfo.sharedUserLabel;
        pi.applicationInfo = mPackageInfo.applicationInfo;
        pi.gids = mPackageInfo.gids;
        pi.activities = mPackageInfo.activities;
        pi.receivers = mPackageInfo.receivers;
        pi.services = mPackageInfo.services;
        pi.providers = mPackageInfo.providers;
        pi.instrumentation = mPackageInfo.instrumentation;
        pi.permissions = mPackageInfo.permissions;
        pi.requestedPermissions = mPackageInfo.requestedPermissions;
        pi.signatures = mPackageInfo.signatures;
        pi.configPreferences = mPackageInfo.configPreferences;
        LocalAsset asset = new LocalAsset(pi, mLocalInfo.copy());
        return asset;
    }
}
