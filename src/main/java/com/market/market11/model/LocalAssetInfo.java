/*
 * Immutable record of what is stored locally for one asset: server id, lifecycle state,
 * timestamps, size, type, package, content URI, version and update preference. AssetState pairs
 * each lifecycle step with a fixed integer and groups the steps through predicate methods, which
 * the cache's lookup uses to choose among entries for a package. The constructor turns a numeric
 * type into Asset.AssetType, and copy turns it back through getValue to build an equal record.
 */
package com.market.market11.model;

import android.net.Uri;

/**
 * Locally known info for an asset.
 */
public class LocalAssetInfo {

    /**
     * Per-asset auto-update preference; DEFAULT stays distinct from an explicit ENABLED or
     * DISABLED choice.
     */
    public enum AutoUpdateState {
        DEFAULT,
        DISABLED,
        ENABLED
    }
    /**
     * Each constant carries a fixed value from getValue rather than relying on ordinal(), so
     * reordering the constants leaves the numbers unchanged; as declared, each value is its
     * ordinal plus one.
     */
    public enum AssetState {
        DOWNLOADING(1), INSTALLED(2), UNINSTALLED(3), INSTALL_FAILED(4), DOWNLOAD_FAILED(5), INSTALLING(6),
        UNINSTALLING(7), UNINSTALL_FAILED(8), DOWNLOAD_PENDING(9), DOWNLOAD_DECLINED(10),
        DOWNLOAD_CANCEL_PENDING(11), DOWNLOAD_CANCELLED(12);

        /**
         * Only INSTALLED counts as removable.
         */
        public boolean isUninstallable() {
            return this == INSTALLED;
        }
        public boolean isNotInstallable() {
            // True while an install exists or is under way; DOWNLOAD_PENDING is not included here,
            // although isDownloadingOrInstalling includes it.
            return this == INSTALLED || this == INSTALLING || this == DOWNLOADING;
        }

        /*
         * Return true if this asset state is installing, downloading or pending download.
         */
        public boolean isDownloadingOrInstalling() {
            // LocalAssetLookup.getByPackageName uses this, when no state is requested, to prefer
            // an in-progress entry over the others.
            return this == INSTALLING || this == DOWNLOADING || this == DOWNLOAD_PENDING;
        }

        /*
         * Return true if this asset state is a transient one.
         */
        public boolean isTransient() {
            // Five states count as in progress; the failed, cancelled and declined states and the
            // settled INSTALLED and UNINSTALLED states do not.
            return this == DOWNLOADING || this == INSTALLING || this == UNINSTALLING ||
                this == DOWNLOAD_PENDING || this == DOWNLOAD_CANCEL_PENDING;
        }

        public int getValue() {
            return value;
        }

        AssetState(int value) {
            this.value = value;
        }

        private final int value;
    }

    private final String mServerId;
    private final AssetState mState;
    private final long mSize;
    private final long mDownloadPendingTime;
    private final long mDownloadTime;
    private final long mInstallTime;
    private final long mUninstallTime;
    private final Asset.AssetType mType;
    private final String mPackageName;
    private final String mSignatureAndSize;
    private final Uri mContentUri;
    private final boolean mForwardLocked;
    /**
     * Boxed, so it can be null, unlike the primitive time fields.
     */
    private final Long mRefundTimeout;
    private final int mVersionCode;
    private final String mReferrer;
    private final String mSource;
    private final AutoUpdateState mAutoUpdateState;

    public String getServerId() {
        return mServerId;
    }

    public long getDownloadPendingTime() { return mDownloadPendingTime; }

    public long getDownloadTime() {
        return mDownloadTime;
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    public long getUninstallTime() {
        return mUninstallTime;
    }

    public long getSize() {
        return mSize;
    }

    public AssetState getState() {
        return mState;
    }

    public Asset.AssetType getType() {
        return mType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSignatureAndSize() {
        return mSignatureAndSize;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public boolean isForwardLocked() {
        return mForwardLocked;
    }

    public Long getRefundTimeout() {
        return mRefundTimeout;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getReferrer() {
        return mReferrer;
    }

    public String getSource() {
        return mSource;
    }

    public AutoUpdateState getAutoUpdateState() {
        return mAutoUpdateState ;
    }

    /**
     * Arguments come in a different order from the fields: size follows the four timestamps, and
     * the type arrives as a long.
     */
    public LocalAssetInfo(
            String serverId,
            AssetState state,
            long downloadPendingTime,
            long downloadTime,
            long installTime,
            long uninstallTime,
            long size,
            long assetType,
            String packageName,
            Uri contentUri,
            boolean isForwardLocked,
            String signatureAndSize,
            Long refundTimeout,
            int versionCode,
            String referrer,
            String source,
            AutoUpdateState autoUpdateState) {
        mServerId = serverId;
        mState = state;
        mInstallTime = installTime;
        mUninstallTime = uninstallTime;
        mSize = size;
        mDownloadPendingTime = downloadPendingTime;
        mDownloadTime = downloadTime;
        mSource = source;
        // The long is narrowed to int before lookup; copy passes mType.getValue() back here, so a
        // copy keeps the same type.
        mType = Asset.AssetType.valueOf((int)assetType);
        mPackageName = packageName;
        mContentUri = contentUri;
        mForwardLocked = isForwardLocked;
        mSignatureAndSize = signatureAndSize;
        mRefundTimeout = refundTimeout;
        mVersionCode = versionCode;
        mReferrer = referrer;
        mAutoUpdateState = autoUpdateState;
    }

    @Override
    public String toString() {
        return "LocalAssetInfo{" +
                "mContentUri=" + mContentUri +
                ", mServerId='" + mServerId + '\'' +
                ", mState=" + mState +
                ", mSize=" + mSize +
                ", mDownloadPendingTime=" + mDownloadPendingTime +
                ", mDownloadTime=" + mDownloadTime +
                ", mInstallTime=" + mInstallTime +
                ", mUninstallTime=" + mUninstallTime +
                ", mType=" + mType +
                ", mPackageName='" + mPackageName + '\'' +
                ", mSignatureAndSize='" + mSignatureAndSize + '\'' +
                ", mForwardLocked=" + mForwardLocked +
                ", mRefundTimeout=" + mRefundTimeout +
                ", mVersionCode=" + mVersionCode +
                ", mReferrer=" + mReferrer +
                ", mSource=" + mSource +
                ", mAutoUpdateState=" + mAutoUpdateState +
                '}';
    }

    /**
     * Returns a copy of this LocalAssetInfo.
     * @return A LocalAssetInfo with the same values as this LocalAssetInfo.
     */
    public LocalAssetInfo copy() throws CloneNotSupportedException {
        // Arguments follow the constructor's order, not the field order; the Uri and Long
        // references are shared with the copy. Callers must catch or declare
        // CloneNotSupportedException because of the throws clause.
        return new LocalAssetInfo(
                mServerId,
                mState,
                mDownloadPendingTime,
                mDownloadTime,
                mInstallTime,
                mUninstallTime,
                mSize,
                mType.getValue(),
                mPackageName,
                mContentUri,
                mForwardLocked,
                mSignatureAndSize,
                mRefundTimeout,
                mVersionCode,
                mReferrer,
                mSource,
                mAutoUpdateState);
    }
}
