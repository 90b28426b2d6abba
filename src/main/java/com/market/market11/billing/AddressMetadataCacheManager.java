package com.market.market11.billing;

import com.android.i18n.addressinput.ClientCacheManager;
import com.market.market11.ServiceLocator;
import com.market.market11.cache.CacheManager;
import com.market.market11.compat.VendingGservicesKeys;

/**
 * AddressMetadataCacheManager is an implementation ClientCacheManager that caches metadata
 * in Vending's cache manager for use in edit address forms.
 *
 */
public class AddressMetadataCacheManager implements ClientCacheManager {
  
  private final CacheManager mCacheManager = ServiceLocator.getCacheManager();
  
  /**
   * Returns the cached metadata attribute trying to be accessed by key.
   */
  @Override
  public String get(String key) {
    // Both reads and writes build a high-priority key from the raw key, so they map to the same
    // cache entry.
    AddressMetadataKey cacheKey = new AddressMetadataKey(key, true);
    CacheManager.CacheResult cacheResult = mCacheManager.get(cacheKey, true);
    final String value;
    // A miss, an expired entry, or one older than the configured cutoff all return an empty string
    // instead of null.
    if (cacheResult == null) {
      value = "";
    } else {
      long invalidateCacheBefore = VendingGservicesKeys.INVALIDATE_ADDRESS_METADATA_CACHE_BEFORE.
          get();
      // The cutoff lets stored metadata be invalidated from the server side without waiting for it
      // to expire.
      if (cacheResult.modifiedTime < invalidateCacheBefore || cacheResult.isExpired) {
        value = "";
      }
      else {
        value = (String) cacheResult.serializable;
      }
    }
    return value;
  }
  
  /**
   * Stores the metadata attribute associated with key into Vending's cache
   * manager.
   */
  @Override
  public void put(String key, String value) {
    AddressMetadataKey cacheKey = new AddressMetadataKey(key, true);
    // Our cache duration is set to a week.
    final int cacheDuration = 3600 * 24 * 7; // 7 days * 24 hours * 3600 seconds per hour
    mCacheManager.put(cacheKey, null, value, "", cacheDuration,
        cacheDuration);
  }
  
  /**
   * Returns the address service server url to make metadata requests over.
   */
  @Override
  public String getAddressServerUrl() {
    return VendingGservicesKeys.VENDING_ADDRESS_SERVER_URL.get();
  }
  
}
