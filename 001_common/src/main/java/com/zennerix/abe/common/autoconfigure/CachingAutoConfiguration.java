package com.zennerix.abe.common.autoconfigure;

import com.zennerix.abe.common.AbeProperties;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheHandlerChain;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.fetchers.LoadingCacheFetcher;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 缓存管理器自动装配
 *
 */
@Configuration
public class CachingAutoConfiguration {

    @Autowired
    @Qualifier("redisFetcher")
    private Fetcher fetcher;
    @Resource
    private AbeProperties abeProperties;

    /**
     * The AbeCaching built on the handler chain; typed as AbeCaching so that the strategies and
     * services injecting AbeCaching find it, and the data-sync client as its MutableCache.
     */
    @Bean
    public AbeCaching abeCaching(CacheHandlerChain cacheHandlerChain) {
        return new AbeCaching(cacheHandlerChain);
    }


    /**
     * Wraps the redisFetcher bean and keeps loaded entries for abe.duration in abe.timeUnit; the
     * defaults give 15 seconds.
     */
    @Bean
    public LoadingCacheFetcher abeLoadingCacheFetcher() {
        return new LoadingCacheFetcher(fetcher, abeProperties.getDuration(), abeProperties.getTimeUnit());
    }

}
