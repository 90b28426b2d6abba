// Stand-in for the address-form library's metadata cache interface (the maker's library),
// which the app implements.
package com.android.i18n.addressinput;

public interface ClientCacheManager {

    /** The cached value of a key, or "" when there is none. */
    String get(String key);

    /** Caches a value under a key. */
    void put(String key, String value);

    /** The server that serves address metadata. */
    String getAddressServerUrl();
}
