/*
 * Serializable holder for what one asset download needs: ids, package and asset names, the blob
 * URL, asset type, forward-lock flag, refund timeout, an auth cookie name and value, and the
 * source. All values are set in the constructor and read back through getters. findLocalAsset
 * links the record to locally tracked state by asset id.
 */
package com.market.market11.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    private final String mAssetId;
    private final String mPackageName;
    private final String mSignatureAndSize;
    private final String mAssetName;
    private final String mBlobUrl;
    private Asset.AssetType mType;

    private boolean mForwardLocked;
    /**
     * Boxed, so the constructor accepts null here; callers that unbox getRefundTimeout must handle
     * that case.
     */
    private final Long mRefundTimeout;
    private final String mAuthCookieValue;
    private final String mAuthCookieName;
    private final String mSource;

    /**
     * The auth cookie arrives as two adjacent Strings, value first and then name, so swapped
     * arguments would still compile.
     */
    public DownloadInfo(String assetId, String packageName, String signatureAndSize,
            String assetName, String blobUrl, Asset.AssetType type, boolean isForwardLocked,
            Long refundTimeout, String authCookieValue, String authCookieName,
            String source) {
        mAssetId = assetId;
        mPackageName = packageName;
        mSignatureAndSize = signatureAndSize;
        mAssetName = assetName;
        mBlobUrl = blobUrl;
        mType = type;
        mForwardLocked = isForwardLocked;
        mRefundTimeout = refundTimeout;
        mAuthCookieValue = authCookieValue;
        mAuthCookieName = authCookieName;
        mSource = source;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSignatureAndSize() {
        return mSignatureAndSize;
    }

    public String getBlobUrl() {
        return mBlobUrl;
    }

    public Asset.AssetType getType() {
        return mType;
    }

    public boolean isForwardLocked() {
        return mForwardLocked;
    }

    public String getAssetName() {
        return mAssetName;
    }

    public String getAuthCookieName() {
        return mAuthCookieName;
    }

    public String getAuthCookieValue() {
        return mAuthCookieValue;
    }

    public Long getRefundTimeout() {
        return mRefundTimeout;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Looks the asset up by id on each call instead of keeping a reference in this serializable
     * object.
     */
    public LocalAsset findLocalAsset() {
        return LocalAsset.getById(getAssetId());
    }
}
