/*
 * Snapshot of one asset's download progress, keyed by asset id. Callers fill in the public byte
 * counts and status directly.
 */
package com.market.market11.model;

public class DownloadProgress {
    public String mAssetId;
    /**
     * -1 marks a count or status not yet reported; all three fields start that way.
     */
    public long mBytesComplete = -1;
    public long mBytesTotal = -1;
    public int mStatusId = -1;

    public DownloadProgress(LocalAsset localAsset) {
        mAssetId = localAsset.getAssetId();
    }

    @Override
    public String toString() {
        return mAssetId + ": " + mBytesComplete + "/" + mBytesTotal + " Status: " + mStatusId;
    }

    public LocalAsset getLocalAsset() {
        // Resolves the asset by id on each call.
        return LocalAsset.getById(mAssetId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof  DownloadProgress)) {
            return false;
        }
        DownloadProgress d = (DownloadProgress)o;
        // Equal only when the asset id, both byte counts and the status all match, so two
        // snapshots of the same asset at different progress are not equal.
        return mAssetId.equals(d.mAssetId)
                && mBytesComplete == d.mBytesComplete
                && mBytesTotal == d.mBytesTotal
                && mStatusId == d.mStatusId;
    }
}
