package com.zennerix.warcar.cache;

/**
 * Stand-in for the maker's warcar cache library (not available here): hands out the client it
 * reads with; the bean "jedisFetcher" hands out its JedisPool.
 */
public interface Fetcher {
    Object getClientOriginal();
}
