/*
 * Stores data-sync objects in a concurrent map, and for every TicketOfRules written passes the
 * previous and new value to the handler chain together with one CacheContext. The context lives as
 * long as this instance and is shared by all calls, so the handlers build their indexes in it and
 * readers reach it through getContext.
 */
package com.zennerix.abe.common.caching;

import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.caching.handler.CacheHandlerChain;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.warcar.datasync.client.cache.MutableCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据同步缓存：保存同步来的对象，券(TicketOfRules)变更时以(context, 旧券, 新券)执行处理链
 */
public class AbeCaching implements MutableCache {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private final CacheContext context = new CacheContext();

    private final CacheHandlerChain cacheHandlerChain;

    public AbeCaching(CacheHandlerChain cacheHandlerChain) {
        this.cacheHandlerChain = cacheHandlerChain;
    }

    @Override
    public Object get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, Object value) {
        // The map's own put returns the previous value, so old and new reach the chain from a
        // single step; old is null the first time a key is written. The chain runs on the writing
        // thread, after the map already holds the new value.
        Object old = cache.put(key, value);
        if (value instanceof TicketOfRules) {
            cacheHandlerChain.handler(context, (TicketOfRules) old, (TicketOfRules) value);
        }
    }

    public CacheContext getContext() {
        return context;
    }
}
