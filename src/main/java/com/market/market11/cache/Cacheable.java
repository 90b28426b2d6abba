package com.market.market11.cache;

/**
 * Interface to implement if an entity is cacheable.
 */
public interface Cacheable {
    /**
     * The cache key uniquely defines this entry.
     */
    String getCacheKey();
    /**
     * If true, this entry will be cached in memory as well as disk.
     */
    boolean storeInMemory();

    /**
     * If true, this entry is "high priority".
     * A high priority entry is considered more important to keep in the
     * cache than a non-high priority entry, and it will always be flushed
     * later than a non-high priority entry.
     */
    boolean isHighPriority();
}
