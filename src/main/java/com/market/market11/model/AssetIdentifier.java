/*
 * Reads package name, version code and asset id from fields 1 to 3 of an asset identifier message,
 * and can look up the matching local asset.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

/**
 * Wrapper around an asset identifier proto message
 */
public class AssetIdentifier {
	
	ProtoBuf mProto;
	
	public AssetIdentifier(ProtoBuf assetIdentifierProto) {
		mProto = assetIdentifierProto;
	}

    public String getPackageName() {
        return mProto.getString(1);
    }

    public int getVersionCode() {
        return mProto.getInt(2);
    }

    public String getAssetId() {
        return mProto.getString(3);
    }
    
    public LocalAsset findMatchingLocalAsset() {
        // The asset id lookup runs first. Only when it returns null is the package name used, with
        // a null state so that no state filter applies.
        LocalAsset localAsset = LocalAsset.getById(getAssetId());
        if (localAsset != null) {
            return localAsset;
        } else {
            return LocalAssetCache.get().getByPackageName(getPackageName(), null);
        }
    }

}
