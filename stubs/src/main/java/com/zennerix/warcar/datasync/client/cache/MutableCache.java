package com.zennerix.warcar.datasync.client.cache;

/**
 * Stand-in for the maker's data-sync client (not available here): the cache the client puts the
 * synchronised objects into, each under "class name$id".
 */
public interface MutableCache {
    Object get(String key);

    void put(String key, Object value);
}
