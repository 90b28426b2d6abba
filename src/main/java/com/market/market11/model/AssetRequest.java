/*
 * Builds an asset search or lookup request around an ASSETS_REQUEST_PROTO, either new or wrapping
 * a received proto. Setters write proto fields directly, and each optional field has a has-method
 * so an unset field can be told apart from one set to a default. Asset ids are tracked in two
 * lists beside the proto: every id as requested, and the distinct ids sent to the server.
 * getCacheKey reads all of this back into one string that identifies the request.
 */
package com.market.market11.model;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request class for one or more assets.
 */
public class AssetRequest extends BaseRequest {

    /**
     * Ways for the assets returning in a query to be sorted.
     */
    public enum SortOrderType {
        NONE(0),
        POPULAR(1),
        NEWEST(2),
        FEATURED(3);

        private final int value;

        SortOrderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps a stored int back to an order. Any value outside 1 to 3, for example 7 or -1, falls
         * to the default case and yields NONE. The last case needs no break because it ends the
         * switch.
         */
        public static SortOrderType valueOf(int sortOrder) {
            SortOrderType sortOrderType;
            switch (sortOrder) {
                case 0:
                default:
                    sortOrderType = NONE;
                    break;

                case 1:
                    sortOrderType = POPULAR;
                    break;

                case 2:
                    sortOrderType = NEWEST;
                    break;

                case 3:
                    sortOrderType = FEATURED;
            }
            return sortOrderType;
        }
    }

    /**
     * Ways for the assets to be filtered
     */
    public enum ViewFilterType {
        ALL(0),
        FREE(1),
        PAID(2);

        private final int value;

        ViewFilterType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Uses the same scheme as SortOrderType: 1 is FREE, 2 is PAID, and 0 or any unknown value
         * becomes ALL.
         */
        public static ViewFilterType valueOf(int viewFiltertype) {
            ViewFilterType viewFilterType;
            switch (viewFiltertype) {
                case 0:
                default:
                    viewFilterType = ALL;
                    break;

                case 1:
                    viewFilterType = FREE;
                    break;

                case 2:
                    viewFilterType = PAID;
            }
            return viewFilterType;
        }
    }

    /**
     * mAssetIdRequests keeps every id in call order, duplicates included. mAssetIdRequestsToServer
     * keeps each distinct id once, in first-seen order.
     */
    private final List<String> mAssetIdRequests, mAssetIdRequestsToServer;

    public AssetRequest() {
        super(4);
        mAssetIdRequests = new ArrayList<String>();
        mAssetIdRequestsToServer = new ArrayList<String>();
        mRequestProto = new ProtoBuf(ApiDefsMessageTypes.ASSETS_REQUEST_PROTO);
    }

    public AssetRequest(ProtoBuf assetRequestProto) {
        super(4);
        // The assert only runs when assertions are enabled; otherwise a proto of another type is
        // accepted.
        assert assetRequestProto.getType() == ApiDefsMessageTypes.ASSETS_REQUEST_PROTO;
        mAssetIdRequests = new ArrayList<String>();
        mAssetIdRequestsToServer = new ArrayList<String>();
        mRequestProto = assetRequestProto;
        // Rebuilds both id lists from repeated field 4 of the given proto. The proto itself is
        // used as given and is not rewritten, so any duplicate ids in it stay there.
        for (int i = 0, length = assetRequestProto.getCount(4);  i < length; i++) {
            String assetId = assetRequestProto.getString(4, i);
            mAssetIdRequests.add(assetId);
            if (!mAssetIdRequestsToServer.contains(assetId)) {
                mAssetIdRequestsToServer.add(assetId);
            }
        }
    }

    public String getQuery() {
        return mRequestProto.getString(2);
    }

    public void setQuery(String query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        mRequestProto.setString(2, query);
    }

    public boolean hasQuery() {
        return mRequestProto.has(2);
    }

    public String getCategoryId() {
        return mRequestProto.getString(3);
    }

    public void setCategoryId(String categoryId) {
        if (categoryId == null) {
            throw new IllegalArgumentException("Category ID cannot be null");
        }
        mRequestProto.setString(3, categoryId);
    }

    public boolean hasCategoryId() {
        return mRequestProto.has(3);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this request's ids and
     * its cache key.
     */
    public List<String> getAssetIdRequests() {
        return mAssetIdRequests;
    }

    public List<String> getAssetIdRequestsToServer() {
        return mAssetIdRequestsToServer;
    }

    public String getAssetId(int i) {
        return mAssetIdRequests.get(i);
    }

    /**
     * Request an asset by id.  Every id is kept in the request list, but
     * duplicate ids are only sent to the server once.
     */
    public void addAssetId(String assetId) {
    	if (assetId == null) {
    		throw new IllegalArgumentException("Asset id cannot be null");
    	}
        // Example: adding "a", "b", "a" leaves the request list as a, b, a and numAssetId at 3,
        // while the server list and proto field 4 hold only a, b.
        mAssetIdRequests.add(assetId);
        // suppress exact duplicates on the client
        if (!mAssetIdRequestsToServer.contains(assetId)) {
        	mAssetIdRequestsToServer.add(assetId);
        	mRequestProto.addString(4, assetId);
        }
    }

    public int numAssetId() {
        return mAssetIdRequests.size();
    }

    public void setSortOrder(SortOrderType sortOrder) {
        mRequestProto.setInt(7, sortOrder.getValue());
    }

    public SortOrderType getSortOrder() {
        // Unknown stored values come back as NONE through SortOrderType.valueOf.
        return SortOrderType.valueOf(mRequestProto.getInt(7));
    }

    public boolean hasSortOrder() {
        return mRequestProto.has(7);
    }

    public void setViewFilter(ViewFilterType viewFilterType) {
        mRequestProto.setInt(10, viewFilterType.getValue());
    }

    public ViewFilterType getViewFilter() {
        return ViewFilterType.valueOf(mRequestProto.getInt(10));
    }

    public boolean hasViewFilter() {
        return mRequestProto.has(10);
    }

    public void setStartIndex(long startIndex) {
        mRequestProto.setLong(8, startIndex);
    }

    public boolean hasStartIndex() {
        return mRequestProto.has(8);
    }

    public long getStartIndex() {
        return mRequestProto.getLong(8);
    }

    public void setNumEntries(long numEntries) {
        mRequestProto.setLong(9, numEntries);
    }

    public boolean hasNumEntries() {
        return mRequestProto.has(9);
    }

    public long getNumEntries() {
        return mRequestProto.getLong(9);
    }
    
    public void setAssetType(Asset.AssetType assetType) {
        mRequestProto.setInt(1, assetType.getValue());
    }
    
    public boolean hasAssetType() {
        return mRequestProto.has(1);
    }
    
    public Asset.AssetType getAssetType() {
        return Asset.AssetType.valueOf(mRequestProto.getInt(1));
    }

    public boolean getRetrieveExtendedInfo() {
        return mRequestProto.getBool(6);
    }
    
    public void setRetrieveExtendedInfo(boolean retrieveExtendedInfo) {
        mRequestProto.setBool(6, retrieveExtendedInfo);
    }
    
    public boolean hasRetrieveExtendedInfo() {
        return mRequestProto.has(6);
    }

    public boolean getRetrieveVendingHistory() {
        return mRequestProto.getBool(5);
    }

    /**
     * Determines if the request is expected to return the user's
     * vending history for the requested Asset.
     */
    public void setRetrieveVendingHistory(boolean retrieveHistory) {
        mRequestProto.setBool(5, retrieveHistory);
    }

    public boolean hasRetrieveVendingHistory() {
        return mRequestProto.has(5);
    }

    public boolean getReconstructVendingHistory() {
        return mRequestProto.getBool(14);
    }

    /**
     * Whether the reconstruct vending history flag is set in the request.
     */
    public boolean hasReconstructVendingHistory() {
        return mRequestProto.has(14);
    }

    public boolean getRetrieveCarrierChannel() {
        return mRequestProto.getBool(12);
    }

    /**
     * Determines if the request is expected to return the appropriate
     * carrier channel for the caller.
     */
    public void setRetrieveCarrierChannel(boolean retrieveChannel) {
        mRequestProto.setBool(12, retrieveChannel);
    }

    public boolean hasRetrieveCarrierChannel() {
        return mRequestProto.has(12);
    }

    public String getRankingType() {
        return mRequestProto.getString(11);
    }

    public void setRankingType(String rankingType) {
        mRequestProto.setString(11, rankingType);
    }

    public boolean hasRankingType() {
        return mRequestProto.has(11);
    }

    /**
     * Sets a list of app asset ids that are pending download.
     * @param assetIds asset IDs that are pending download.
     */
    public void setPendingDownloadAssetIds(String[] assetIds) {
        // A null array adds nothing. Each call appends to repeated field 13 rather than replacing
        // ids added earlier, and these ids take no part in getCacheKey.
        if (assetIds != null) {
            for (int i = 0; i < assetIds.length; i++) {
                mRequestProto.addString(13, assetIds[i]);
            }
        }
    }

    /**
     * Builds a key from the attributes of this asset request.
     * @return cache key for this asset request
     */
    public String getCacheKey() {
        // Every section is followed by "_" whether or not it is set, so each value has a fixed
        // slot. For example, ids "b" then "a" with only query "x" set give "AR{a_b_}_x" followed
        // by ten underscores.
        StringBuilder cacheKey = new StringBuilder("AR");
        cacheKey.append("{");

        int idCount = numAssetId();
        if (idCount == 1) {
            cacheKey.append(getAssetId(0)).append("_");
        } else if (idCount > 1) {
            // Sorting a copy makes the key independent of the order in which ids were added,
            // without changing the request's own order. Duplicates stay, so adding "a" twice gives
            // "a_a_", a different key from a single "a".
            ArrayList<String> assetIds = new ArrayList<String>();
            for (int i = 0; i < idCount; i++) {
                assetIds.add(getAssetId(i));
            }
            Collections.sort(assetIds);
            for (int i = 0; i < idCount; i++) {
                cacheKey.append(assetIds.get(i)).append("_");
            }
        }
        cacheKey.append("}");
        if (hasAssetType()) {
            cacheKey.append(getAssetType().name());
        }
        cacheKey.append("_");
        if (hasQuery()) {
            cacheKey.append(getQuery());
        }
        cacheKey.append("_");
        if (hasCategoryId()) {
            cacheKey.append(getCategoryId());
        }
        cacheKey.append("_");
        if (hasSortOrder()) {
            cacheKey.append(getSortOrder().name());
        }
        cacheKey.append("_");
        if (hasViewFilter()) {
            cacheKey.append(getViewFilter().name());
        }
        cacheKey.append("_");
        if (hasStartIndex()) {
            cacheKey.append(getStartIndex());
        }
        cacheKey.append("_");
        if (hasNumEntries()) {
            cacheKey.append(getNumEntries());
        }
        cacheKey.append("_");
        // Each boolean flag adds its tag only when set and true, so an explicit false gives the
        // same key as an unset flag.
        if (hasRetrieveExtendedInfo() && getRetrieveExtendedInfo()) {
            cacheKey.append("rei");
        }
        cacheKey.append("_");
        // Reconstruct takes precedence over retrieve. With both flags true, only "rdb" is
        // appended, the same as when reconstruct alone is true.
        if (hasReconstructVendingHistory() && getReconstructVendingHistory()) {
            cacheKey.append("rdb");
        } else if (hasRetrieveVendingHistory() && getRetrieveVendingHistory()) {
            cacheKey.append("rvh");
        }
        cacheKey.append("_");
        if (hasRetrieveCarrierChannel() && getRetrieveCarrierChannel()) {
            cacheKey.append("rcc");
        }
        cacheKey.append("_");
        if (hasRankingType()) {
            cacheKey.append(getRankingType());
        }
        cacheKey.append("_");
        return cacheKey.toString();
    }
}
