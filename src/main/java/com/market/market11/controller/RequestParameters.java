/*
 * Untyped Map of request parameters that keeps its entries in a private HashMap and passes each
 * Map operation straight through to it.
 */
package com.market.market11.controller;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestParameters implements Map {

    /**
     * Keys and values are raw Objects, so readers cast on get, as the controller does for "asset"
     * and "rating". A missing key gives null.
     */
    private Map<Object, Object> mParameters;

    public RequestParameters() {
        mParameters = new HashMap<Object, Object>();
    }

    public void clear() {
        mParameters.clear();
    }

    public boolean containsKey(Object key) {
        return mParameters.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return mParameters.containsValue(value);
    }

    /**
     * entrySet, keySet and values return live views of the backing map, so changes made through
     * them change the parameters.
     */
    public Set entrySet() {
        return mParameters.entrySet();
    }

    public Object get(Object key) {
        return mParameters.get(key);
    }

    public boolean isEmpty() {
        return mParameters.isEmpty();
    }

    public Set keySet() {
        return mParameters.keySet();
    }

    public Object put(Object key, Object value) {
        return mParameters.put(key, value);
    }

    public void putAll(Map map) {
        mParameters.putAll(map);
    }

    public Object remove(Object key) {
        return mParameters.remove(key);
    }

    public int size() {
        return mParameters.size();
    }

    public Collection values() {
        return mParameters.values();
    }
}
