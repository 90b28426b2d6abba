/*
 * Collects install states and system app entries into a content sync request, each as a new group
 * added to a repeated field of the request proto; hashCode hashes the serialized bytes.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class ContentSyncRequest extends BaseRequest {

    public ContentSyncRequest() {
        super(9);
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.CONTENT_SYNC_REQUEST_PROTO);
    }

    public void addAssetState(String assetId,
            String packageName,
            int versionCode,
            LocalAssetInfo.AssetState state,
            Long installTime,
            Long uninstallTime,
            String referrer) {
        // Asset id, version code and state are always written, the state as its numeric value; the
        // nullable arguments are written only when present.
        ProtoBuf installState = mRequestProto.createGroup(2);
        mRequestProto.addProtoBuf(2, installState);
        installState.setString(3, assetId);
        if (packageName != null) {
            installState.setString(7, packageName);
        }
        installState.setInt(8, versionCode);
        installState.setLong(4, state.getValue());
        if (installTime != null) {
            installState.setLong(5, installTime);
        }
        if (uninstallTime != null) {
            installState.setLong(6, uninstallTime);
        }
        if (referrer != null) {
            installState.setString(9, referrer);
        }
    }

    public void addSystemApp(String packageName, int versionCode, Collection<String> signatureHashes) {
        final ProtoBuf systemAppInfo = mRequestProto.createGroup(10);
        mRequestProto.addProtoBuf(10, systemAppInfo);
        systemAppInfo.setString(11, packageName);
        systemAppInfo.setInt(12, versionCode);
        // Each hash is added to repeated field 13, so an empty collection leaves it unset and a
        // null collection throws.
        for (String signatureHash : signatureHashes) {
            systemAppInfo.addString(13, signatureHash);
        }
    }

    @Override
    public int hashCode() {
        try {
            // Hashing serialized bytes makes requests with equal content hash alike; IOException
            // is rethrown unchecked because hashCode cannot declare it.
            return Arrays.hashCode(mRequestProto.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
