package com.zennerix.warcar.cache;

/**
 * Stand-in for the maker's warcar cache library (not available here): builds one Redis key.
 */
public interface KeyGenerator {
    String generateKey();
}
