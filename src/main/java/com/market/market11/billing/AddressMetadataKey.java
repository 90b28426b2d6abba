package com.market.market11.billing;

import com.market.market11.cache.Cacheable;

/**
 * AddressMetadataKey is the raw string for accessing to client cache.
 *
 */
public class AddressMetadataKey implements Cacheable {

  private String mMetadata;
  private boolean mHighPriority;

  public AddressMetadataKey(String metadata, boolean highPriority) {
    mMetadata = metadata;
    this.mHighPriority = highPriority;
  }

  /**
   * Returns the cache key.
   */
  @Override
  public String getCacheKey() {
    // The fixed prefix keeps address metadata keys separate from other cache keys.
    return "I18N_ADDRESS_METADATA" + mMetadata;
  }

  @Override
  public boolean storeInMemory() {
    // These entries are never kept in memory and are only read back through the cache manager.
    return false;
  }

  @Override
  public boolean isHighPriority() {
    return mHighPriority;
  }
}
