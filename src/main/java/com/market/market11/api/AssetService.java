/*
 * Fetches asset lists for an asset request, answering from a two-level cache when it can and
 * queuing a network request otherwise. checkCache reads either one single-asset entry, or a
 * request-to-ID-list entry plus every asset it names. A fresh hit calls the receiver at once. An
 * expired hit may still call it, and it stashes the data and sets the etag so a NOT_MODIFIED reply
 * can reuse that data. onResponse delivers new results, by default once per request, then rewrites
 * both cache levels. mAssetsReceiver, mHandledAssetRequests, the mCached fields and the stashed
 * data are shared by checkCache, onResponse and the getters.
 */
package com.market.market11.api;

import com.google.common.collect.Lists;
import com.market.market11.ServiceLocator;
import com.market.market11.cache.CacheManager;
import com.market.market11.cache.Cacheable;
import com.market.market11.model.Asset;
import com.market.market11.model.AssetRequest;
import com.market.market11.model.AssetResponse;
import com.market.market11.model.LocalAsset;
import com.market.market11.model.ResponseProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AssetService extends BaseService {
    /**
     * Replaced on every queueGetAssets call, so both cache and network results go to the most
     * recent receiver.
     */
    protected GetAssetsReceiver mAssetsReceiver;

    private CacheManager mCacheManager;
    /**
     * Requests already delivered to a receiver, matched by AssetRequest equality. It blocks repeat
     * callbacks and decides whether a refresh may be postponed.
     */
    private List<AssetRequest> mHandledAssetRequests;

    /**
     * These fields are filled only in initializeFromCache, and while non-null they take precedence
     * over mLastResponse in the getters. onResponse clears only the total and the corrected query
     * when new network data arrives.
     */
    private Long mCachedTotalResults;
    private String mCachedCorrectedQuery;
    private Long mCachedTotalCorrectedResults;
    private String mCachedHeader;
    private Integer mCachedListType;

    private boolean mAllowMultipleResponses = false;

    // Information for possibly returning cached results (if 304 is the result)
    private CachedAssetList mPossiblyExpiredAssetList;
    private List<Asset> mPossiblyExpiredAssets;
    private List<Asset> mPossiblyExpiredCorrectedAssets;

    public AssetService(RequestManager requestMgr, CacheManager cacheManager) {
        super(requestMgr);
        mCacheManager = cacheManager;
        mHandledAssetRequests = Lists.newArrayList();
    }

    public AssetService() {
        this(null, ServiceLocator.getCacheManager());
    }

    public void queueGetAssets(AssetRequest assetRequest, GetAssetsReceiver assetsReceiver) {
        // Set before checkCache runs, since checkCache treats a cached single asset without
        // extended info as a miss.
        assetRequest.setRetrieveExtendedInfo(true);
        mAssetsReceiver = assetsReceiver;

        // A fresh hit has already called the receiver inside checkCache, so nothing is queued. An
        // expired hit still queues a request, which carries the cached etag.
        if (!checkCache(assetRequest)) {
            AssetResponse applicationsResponse = new AssetResponse();

            // A request already delivered once is queued with canPostponeRefresh set to true.
            boolean canPostponeRefresh = mHandledAssetRequests.contains(assetRequest);
            addRequest(assetRequest, applicationsResponse, canPostponeRefresh);
        }
    }

    public void queueGetMyDownloads(GetAssetsReceiver assetsReceiver, String[] pendingDownloads) {
        AssetRequest assetRequest = createMyDownloadsRequest();

        // A null or empty array leaves the request without pending download IDs.
        if (pendingDownloads != null && pendingDownloads.length > 0) {
            assetRequest.setPendingDownloadAssetIds(pendingDownloads);
        }

        queueGetAssets(assetRequest, assetsReceiver);
    }

    // By default, a get assets call will only call back once, even if the same request is
    // refreshed. Calling this method with a true value will cause the listener to be called
    // back with every response received, even if the request has not changed.
    public void setAllowMultipleResponses(boolean allow) {
        mAllowMultipleResponses = allow;
    }

    @Override
    public void onResponse(RequestManager.BatchRequest request, boolean isCached) {
        // Must run first, because the base stores the batch response in mLastResponse, which is
        // read just below.
        super.onResponse(request, isCached);

        CachedAssetList assetListToCache = null;
        List<Asset> assetsToCache = null;

        AssetRequest assetRequest = (AssetRequest)request.getBaseRequest();
        AssetResponse assetResponse = (AssetResponse)mLastResponse;
        ResponseProperties responseProperties = assetResponse.getResponseProperties();
        // NOT_MODIFIED answers the etag set in checkCache. The stashed expired data is delivered
        // if this request has not been delivered yet, and its ID list is stored again with the new
        // cache headers.
        if (responseProperties.getResult() == ResponseProperties.ResultType.NOT_MODIFIED) {
            initializeFromCache(assetRequest, mPossiblyExpiredAssetList, mPossiblyExpiredAssets,
                    mPossiblyExpiredCorrectedAssets);
            // Use the list of cached assets from the initial cache check.
            assetListToCache = mPossiblyExpiredAssetList;
        } else {
            // We don't know the total until we retrieve the new request from the network.
            mCachedTotalResults = null;
            mCachedCorrectedQuery = null;

            // Without mAllowMultipleResponses, a request already served from cache or network gets
            // no second callback. Its cache entries are still rewritten below.
            if (mAllowMultipleResponses || !mHandledAssetRequests.contains(assetRequest)) {
                // Expand the given asset list to match the order of the request list, if necessary
                List<Asset> assets = expandAssetList(assetRequest, assetResponse.getAssets());
                List<Asset> correctedAssets = expandAssetList(assetRequest,
                        assetResponse.getCorrectedAssets());

                mAssetsReceiver.onGetAssetsResponse(assets, correctedAssets);
                mHandledAssetRequests.add(assetRequest);
            }
        }

        // Also reached on NOT_MODIFIED when nothing was stashed, and then the entry is built from
        // the response itself.
        if (assetListToCache == null) {
            // Cache a new list of assets and the individual assets themselves
            assetListToCache = new CachedAssetList();
            assetsToCache = new ArrayList<Asset>();

            // Walks backwards, so the IDs are stored in reverse. For response [A, B, C],
            // mAssetList becomes [C, B, A]. loadCachedAssets also reads backwards, which gives [A,
            // B, C] again.
            int i = assetResponse.getNumAssets();
            while (--i >= 0) {
                Asset asset = assetResponse.getAsset(i);

                assetsToCache.add(asset);
                assetListToCache.mAssetList.add(asset.getId());
            }

            assetListToCache.mNumTotalAssets = assetResponse.getNumTotalAssets();
            assetListToCache.mCorrectedQuery = assetResponse.getCorrectedQuery();

            // Same reverse storage for corrected assets, which loadCachedAssets also reads
            // backwards.
            i = assetResponse.getNumCorrectedAssets();
            while (--i >= 0) {
                Asset correctedAsset = assetResponse.getCorrectedAsset(i);

                assetsToCache.add(correctedAsset);
                assetListToCache.mCorrectedAssetList.add(correctedAsset.getId());
            }

            assetListToCache.mNumTotalCorrectedAssets = assetResponse.getNumTotalCorrectedAssets();
            assetListToCache.mHeader = assetResponse.getHeader();
        }

        cacheResponse(mCacheManager, assetRequest, responseProperties, assetListToCache,
                assetsToCache);
    }

    /**
     * Caches a list of assets and the individual assets themselves
     */
    public static void cacheAssets(CacheManager cacheManager, AssetRequest assetRequest,
            ResponseProperties responseProperties, List<Asset> assetsToCache) {
        // Stores only main asset IDs, in iteration order. The totals stay at -1, the corrected
        // list stays empty, and the corrected query and header stay null.
        CachedAssetList assetListToCache = new CachedAssetList();
        Iterator<Asset> assetIter = assetsToCache.iterator();
        while (assetIter.hasNext()) {
            assetListToCache.mAssetList.add(assetIter.next().getId());
        }

        cacheResponse(cacheManager, assetRequest, responseProperties, assetListToCache,
                assetsToCache);
    }

    // Handles the expansion of an asset list returned from the server to match an expanded
    // assetIdRequest list.
    private List<Asset> expandAssetList(AssetRequest assetRequest, List<Asset> assets) {
        // When the request lists asset IDs, results are reordered to that list. The i-th result is
        // also mapped under the i-th ID sent to the server, in case it came back under another ID.
        // Example: requested [x, y, x], sent [x, y], returned IDs [x, z]. The map gets x, z and
        // y→z, and the output is [x, z, x].
        List<String> assetIdRequests = assetRequest.getAssetIdRequests();
        int numAssetIdRequests = assetIdRequests.size();
        // An empty ID list returns the given list untouched.
        if (numAssetIdRequests != 0) {
            Map<String, Asset> assetMap = new HashMap<String, Asset>();

            List<String> assetRequestsToServer = assetRequest.getAssetIdRequestsToServer();
            int assetRequestsToServerSize = assetRequestsToServer.size();
            int numAssets = assets.size();

            for (int i = 0; i < numAssets; ++i) {
                Asset asset = assets.get(i);
                String assetId = asset.getId();

                // Map the given asset id
                assetMap.put(asset.getId(), asset);

                // Map the server asset id (if different) to cover any missing assets
                if (i < assetRequestsToServerSize) {
                    // This assumes results come back in the same order as the IDs sent. Results
                    // past the end of the sent list are mapped only under their own ID.
                    String serverId = assetRequestsToServer.get(i);
                    if (!assetId.equals(serverId)) {
                        assetMap.put(serverId, asset);
                    }
                }
            }

            // The given list is cleared and refilled in place, and it is the same object that is
            // returned.
            assets.clear();

            for (String assetId : assetIdRequests) {
                Asset asset = assetMap.get(assetId);

                // Requested IDs with no match are dropped, so the result can be shorter than the
                // request list.
                if (asset != null) {
                    assets.add(asset);
                }
            }
        }

        return assets;
    }

    public long getNumTotalAssets() {
        // Prefers the total from a cache-served list, then the last response, and gives -1 when
        // neither exists.
        return mCachedTotalResults != null
                ? mCachedTotalResults
                : (mLastResponse != null ? ((AssetResponse)mLastResponse).getNumTotalAssets() : -1);
    }

    public String getCorrectedSearchQuery() {
        // A cached corrected query comes first. Next comes an empty string if the cache recorded
        // zero corrected results, then the last response's query, and finally an empty string.
        return mCachedCorrectedQuery != null
                ? mCachedCorrectedQuery
                : (mCachedTotalCorrectedResults != null && mCachedTotalCorrectedResults == 0
                        ? ""
                        : (mLastResponse != null
                                ? ((AssetResponse)mLastResponse).getCorrectedQuery()
                                : ""));
    }

    public long getNumTotalCorrectedAssets() {
        // The cached total comes first, then the last response's total, then -1.
        return mCachedTotalCorrectedResults != null
                ? mCachedTotalCorrectedResults
                : (mLastResponse != null
                        ? ((AssetResponse)mLastResponse).getNumTotalCorrectedAssets() : -1);
    }

    public String getHeader() {
        // Returns an empty string rather than null when no cached header or response exists.
        return mCachedHeader != null
                ? mCachedHeader
                : (mLastResponse != null ? ((AssetResponse)mLastResponse).getHeader() : "");
    }

    public Integer getListType() {
        // Returns null when neither a cached list type nor a response exists.
        return mCachedListType != null
                ? mCachedListType
                : (mLastResponse != null ? ((AssetResponse)mLastResponse).getListType() : null);
    }

    public void invalidate(Asset asset) {
        // Removes only the single-asset entry. Any request list that still names this ID then
        // fails loadCachedAssets and falls back to the network.
        mCacheManager.delete(new SingleAssetKey(asset.getId()));
    }

    public void invalidate(LocalAsset asset) {
        mCacheManager.delete(new SingleAssetKey(asset.getAssetId()));
    }

    public void invalidateById(String assetId) {
        // Deletes under both priority flags, because cacheResponse stores single assets with the
        // priority of the request key.
        mCacheManager.delete(new SingleAssetKey(assetId, true));
        mCacheManager.delete(new SingleAssetKey(assetId, false));
    }

    public void invalidateMyDownloads() {
        // Rebuilds the same request as queueGetMyDownloads makes without pending IDs, so its cache
        // key finds that stored list.
        AssetRequest myDownloadsRequest = createMyDownloadsRequest();
        mCacheManager.invalidate(new AssetRequestKey(myDownloadsRequest));
    }

    private AssetRequest createMyDownloadsRequest() {
        AssetRequest assetRequest = new AssetRequest();
        // Vending history makes AssetRequestKey report high priority.
        assetRequest.setRetrieveVendingHistory(true);
        assetRequest.setRetrieveExtendedInfo(true);
        return assetRequest;
    }

    /**
     * Returns true only for an unexpired hit whose assets were all found. Any delivery to the
     * receiver happens here through initializeFromCache.
     */
    private boolean checkCache(AssetRequest assetRequest) {
        CachedAssetList cachedAssetList = null;
        List<Asset> cachedAssets = new ArrayList<Asset>();
        List<Asset> cachedCorrectedAssets = new ArrayList<Asset>();
        CacheManager.CacheResult cacheResult;

        // Handle the case of a single asset Id request using the single asset cache if it is there.
        if (assetRequest.numAssetId() == 1) {
            cacheResult = mCacheManager.get(
                    new SingleAssetKey(assetRequest.getAssetId(0)), false);
            if (cacheResult != null) {
                Asset existingAsset = new Asset(cacheResult.protoBuf);
                // A copy without extended info counts as a miss, and nothing is delivered or
                // stashed.
                if (!existingAsset.hasExtendedInfo()) {
                    return false;
                }
                cachedAssetList = new CachedAssetList();
                cachedAssetList.mAssetList.add(existingAsset.getId());
                // Builds a one-item list with total 1, an empty corrected query, zero corrected
                // results and no header, which the getters then report.
                cachedAssetList.mNumTotalAssets = 1;
                cachedAssetList.mCorrectedQuery = "";
                cachedAssetList.mNumTotalCorrectedAssets = 0;
                cachedAssetList.mHeader = null;
                cachedAssets.add(existingAsset);
            }
        } else {
            cacheResult = mCacheManager.get(new AssetRequestKey(assetRequest), false);
            if (cacheResult != null) {
                cachedAssetList = (CachedAssetList)cacheResult.serializable;

                // This second key only supplies the priority that every single-asset lookup uses.
                AssetRequestKey key = new AssetRequestKey(assetRequest);
                boolean inCache = loadCachedAssets(cachedAssetList, cachedAssets,
                    cachedCorrectedAssets, key.isHighPriority());
                // If any listed asset is missing, the whole hit is dropped. Nothing is delivered
                // or stashed, and no etag is sent.
                if (!inCache) {
                    cachedAssets = null;
                    cachedCorrectedAssets = null;
                }
            }
        }

        boolean isFresh = false;

        if (cacheResult != null && cachedAssetList != null && cachedAssets != null) {
            // Initialize UI elements with the potentially expired set of assets,
            // but only if the data didn't specify it cannot be used.
            if (!cacheResult.isExpired
                    || (cacheResult.isExpired && cacheResult.canPostponeRefresh)) {
                initializeFromCache(assetRequest, cachedAssetList, cachedAssets,
                        cachedCorrectedAssets);
            }

            // If the data is expired, set it in the service for the request receiver. This
            // is either used to determine if the caller should be initialized or in response
            // to a 304 from the server to retrieve the last cached data.
            if (cacheResult.isExpired) {
                mPossiblyExpiredAssetList = cachedAssetList;
                mPossiblyExpiredAssets = cachedAssets;
                mPossiblyExpiredCorrectedAssets = cachedCorrectedAssets;
                // Lets the server answer NOT_MODIFIED, which onResponse turns back into the
                // stashed data.
                assetRequest.getRequestSpecificProperties().setIfNoneMatch(cacheResult.etag);
            }

            isFresh = !cacheResult.isExpired;
        }

        return isFresh;
    }

    private static void cacheResponse(CacheManager cacheManager, AssetRequest assetRequest,
            ResponseProperties responseProperties, CachedAssetList assetListToCache,
            List<Asset> assetsToCache) {

        // Cache the asset request --> AssetList mapping
        AssetRequestKey requestKey = new AssetRequestKey(assetRequest);
        // The ID list carries the server's etag. Single assets get an empty etag but the same
        // lifetime values.
        cacheManager.put(
                requestKey, null, assetListToCache, responseProperties.getEtag(),
                responseProperties.getMaxAge(), responseProperties.getMaxAgeConsumable());

        // Cache each asset individually
        boolean highPriority = requestKey.isHighPriority();
        // This is null when NOT_MODIFIED reused the stashed list. Then only the list entry is
        // stored again.
        if (assetsToCache != null) {
            int i = assetsToCache.size();
            while (--i >= 0) {
                Asset asset = assetsToCache.get(i);
                SingleAssetKey assetKey = new SingleAssetKey(asset.getId(), highPriority);
                cacheManager.put(assetKey, asset.getProtoBuf(), null, "",
                    responseProperties.getMaxAge(), responseProperties.getMaxAgeConsumable());
            }
        }
    }

    private void initializeFromCache(AssetRequest assetRequest, CachedAssetList cachedAssetList,
            List<Asset> cachedAssets, List<Asset> cachedCorrectedAssets) {
        // Only the first delivery for a request sets the mCached fields. Later calls do nothing,
        // so cache and network results cannot both reach the receiver.
        if (!mHandledAssetRequests.contains(assetRequest)) {
            mCachedTotalResults = cachedAssetList.mNumTotalAssets;
            List<Asset> assets = expandAssetList(assetRequest, cachedAssets);
            List<Asset> correctedAssets = expandAssetList(assetRequest, cachedCorrectedAssets);

            // Only the total is set before this callback. The other cached fields are set after
            // it, so a getter called inside the callback reports earlier values for them.
            mAssetsReceiver.onGetAssetsResponse(assets, correctedAssets);
            mHandledAssetRequests.add(assetRequest);

            mCachedCorrectedQuery = cachedAssetList.mCorrectedQuery;
            mCachedTotalCorrectedResults = cachedAssetList.mNumTotalCorrectedAssets;
            mCachedHeader = cachedAssetList.mHeader;
            mCachedListType = cachedAssetList.mListType;
        }
    }

    /**
     * Appends to the given lists and returns false at the first missing entry, which can leave
     * them partly filled. checkCache then drops them.
     */
    private boolean loadCachedAssets(CachedAssetList cachedAssetList,
            List<Asset> cachedAssets, List<Asset> cachedCorrectedAssets, boolean isHighPriority) {

        // Attempt to load all of the assets out of the cache. If they are all found individually
        // in the cache use it and don't do a network call. Otherwise, get the entire list from
        // the network.
        List<String> assetList = cachedAssetList.mAssetList;
        int i = assetList.size();

        while (--i >= 0) {
            SingleAssetKey key = new SingleAssetKey(assetList.get(i), isHighPriority);
            CacheManager.CacheResult cacheResult = mCacheManager.get(key, false);
            if (cacheResult == null) {
                return false;
            }
            cachedAssets.add(new Asset(cacheResult.protoBuf));
        }

        List<String> correctedAssetList = cachedAssetList.mCorrectedAssetList;
        i = correctedAssetList.size();

        while (--i >= 0) {
            // Corrected assets are read with the default low-priority key, whatever isHighPriority
            // is.
            SingleAssetKey key = new SingleAssetKey(correctedAssetList.get(i));
            CacheManager.CacheResult cacheResult = mCacheManager.get(key, false);
            if (cacheResult == null) {
                return false;
            }
            cachedCorrectedAssets.add(new Asset(cacheResult.protoBuf));
        }

        return true;
   }

    /**
     * Stored under the request key. It holds asset IDs rather than assets, and -1 totals and null
     * strings are the unset defaults.
     */
    private static class CachedAssetList implements Serializable {
        List<String> mAssetList = new ArrayList<String>();
        long mNumTotalAssets = -1;
        String mCorrectedQuery = null;
        List<String> mCorrectedAssetList = new ArrayList<String>();
        long mNumTotalCorrectedAssets = -1;
        String mHeader = null;
        Integer mListType = null;
    }

    public interface GetAssetsReceiver {
        /**
         * @param assets
         *            Assets returned for the request.
         * @param correctedAssets
         *            Assets returned for the corrected search query.
         */
        public void onGetAssetsResponse(List<Asset> assets, List<Asset> correctedAssets);
    }

    /**
     * The key string depends only on the ID, so both priorities share one string. The priority is
     * passed separately through isHighPriority.
     */
    public static class SingleAssetKey implements Cacheable {
        private String mAssetId;
        private boolean mHighPriority;

        public SingleAssetKey(String assetId) {
            mAssetId = assetId;
            mHighPriority = false;
        }

        public SingleAssetKey(String assetId, boolean highPriority) {
            mAssetId = assetId;
            mHighPriority = highPriority;
        }

        @Override
        public String getCacheKey() {
            return "SA_" + mAssetId;
        }

        @Override
        public boolean storeInMemory() {
            return true;
        }

        @Override
        public boolean isHighPriority() {
            return mHighPriority;
        }
    }

    /**
     * Uses the request's own cache key, so requests with equal keys share one list entry. Requests
     * that retrieve vending history are high priority.
     */
    private static class AssetRequestKey implements Cacheable {
        private AssetRequest mAssetRequest;

        public AssetRequestKey(AssetRequest assetRequest) {
            mAssetRequest = assetRequest;
        }

        @Override
        public String getCacheKey() {
            return mAssetRequest.getCacheKey();
        }

        @Override
        public boolean storeInMemory() {
            return true;
        }

        @Override
        public boolean isHighPriority() {
            return mAssetRequest.getRetrieveVendingHistory();
        }
    }
}
