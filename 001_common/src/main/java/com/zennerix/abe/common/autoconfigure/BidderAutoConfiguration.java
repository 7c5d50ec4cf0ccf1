/*
 * Exposes the Bidder bean as a DefaultBidder assembled from the normal and ADX strategies, the
 * AbeCaching cache and a Fetcher, all resolved from the Spring context.
 */
package com.zennerix.abe.common.autoconfigure;

import com.zennerix.abe.common.bidding.Bidder;
import com.zennerix.abe.common.bidding.DefaultBidder;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.impl.AdxStrategy;
import com.zennerix.abe.common.strategy.impl.NormalStrategy;
import com.zennerix.warcar.xcache.Fetcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 *
 * 竞价实现层自动配置
 *
 */
@Configuration
public class BidderAutoConfiguration {

    @Bean
    public Bidder bidder(NormalStrategy normalStrategy, AdxStrategy adxStrategy, AbeCaching abeCaching, Fetcher fetcher) {
        // Arguments go in DefaultBidder's constructor order: normal strategy, ADX strategy, cache,
        // fetcher.
        return new DefaultBidder(normalStrategy, adxStrategy, abeCaching, fetcher);
    }

}
