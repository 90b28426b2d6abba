package com.market.market11.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A container that understands the assets response message of the response group.
 */
public class AssetResponse extends BaseResponse {

    /**
     * Field 3 is the slot in the response group that carries this message; readFromResponseGroup
     * reads it from there.
     */
    public AssetResponse() {
        super(ApiDefsMessageTypes.ASSETS_RESPONSE_PROTO, 3);
    }

    public int getNumAssets() {
        return mResponseProto.getCount(1);
    }

    public Asset getAsset(int pos) {
        return new Asset(mResponseProto.getProtoBuf(1, pos));
    }

    /**
     * Builds a new list on each call, wrapping every repeated entry of field 1 in order; empty
     * when the field has no entries.
     */
    public List<Asset> getAssets() {
        List<Asset> ret = new ArrayList<Asset>();
        int numAssets = getNumAssets();
        for (int i = 0; i < numAssets; ++i) {
            ret.add(getAsset(i));
        }
        return ret;
    }

    /**
     * Returns -1 when the server left field 2 unset, so callers can tell "unknown" apart from a
     * real total of zero.
     */
    public long getNumTotalAssets() {
        return mResponseProto.has(2)
                ? mResponseProto.getLong(2) : -1;
    }

    /**
     * @return The spell-corrected query string, or null if no
     * correction was made.
     */
    public String getCorrectedQuery() {
        return mResponseProto.has(3)
                ? mResponseProto.getString(3) : null;
    }

    /**
     * @return num elements in corrected_applications.
     */
    public int getNumCorrectedAssets() {
        return mResponseProto.getCount(4);
    }

    /**
     * The total number of corrected results, or -1 if it is not set.
     */
    public long getNumTotalCorrectedAssets() {
        return mResponseProto.has(5)
                ? mResponseProto.getLong(5) : -1;
    }

    /**
     * Return the element at pos in corrected_applications
     */
    public Asset getCorrectedAsset(int pos) {
        return new Asset(
                mResponseProto.getProtoBuf(4, pos));
    }

    /**
     * Same as getAssets but over field 4; empty when no correction results were sent.
     */
    public List<Asset> getCorrectedAssets() {
        List<Asset> ret = new ArrayList<Asset>();

        int numAssets = getNumCorrectedAssets();
        for (int i = 0; i < numAssets; ++i) {
            ret.add(getCorrectedAsset(i));
        }
        return ret;
    }

    public String getHeader() {
        return mResponseProto.has(6)
                ? mResponseProto.getString(6) : null;
    }

    /**
     * Boxed so an unset field 7 comes back as null rather than a default of zero.
     */
    public Integer getListType() {
        return mResponseProto.has(7)
                ? mResponseProto.getInt(7) : null;
    }

}
