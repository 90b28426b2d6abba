package com.market.market11.cache;

import com.google.common.io.protocol.ProtoBuf;

import java.io.Serializable;

/**
 * Simple interface for a class that manages a cache on disk.
 */
public interface CacheManager {

    /**
     * Gets the cached data for this entry. Returns null if no
     * data exists.
     */
    CacheResult get(Cacheable c, boolean checkDisk);

    /**
     * Saves the cache entry to disk and memory.
     */
    void put(Cacheable c, ProtoBuf protoBuf, Serializable serializable, String etag,
            int maxAgeSeconds, int maxAgeConsumableSeconds);

    /**
     * Invalidates a cache entry, updating it in disk
     * as well as in memory. Returns whether the entry was invalidated (false
     * if no cache entry existed for the key).
     */
    boolean invalidate(Cacheable c);

    /**
     * Deletes a cache entry from disk and memory.
     */
    void delete(Cacheable c);

    /**
     * Deletes all cache entries. This will clear both disk cache entries,
     * and in-memory cache entries.
     */
    void clear();

    /**
     * Plain holder filled by get(). protoBuf and serializable are each null when the entry was
     * stored without them. canPostponeRefresh can be true only while the entry lies past its
     * expiry and inside the longer consumable window. A null result from get() means no entry at
     * all, which differs from an expired one.
     */
    public static class CacheResult {

        /**
         * If the protocol buffer exists in the cache, this will contain the object.
         * If not, this will be null.
         */
        public ProtoBuf protoBuf;

        /**
         * If the serializable exists in the cache, this will contain the object.
         * If not, this will be null.
         */
        public Serializable serializable;

        /**
         * Whether the cache entry has expired. If true, appropriate requests should be
         * sent to load an updated value from the server.
         */
        public boolean isExpired;

        /**
         * The etag stored with the cache entry.
         */
        public String etag;

        /**
         * Whether the refresh of this cache item can be postponed. If this is true, it means
         * that we have data that we can show to the user, so a foreground refresh can be
         * postponed until later.
         */
        public boolean canPostponeRefresh;

        /**
         * Milliseconds since the epoch at which this entry was stored in the cache.
         */
        public long modifiedTime;
    }
}
