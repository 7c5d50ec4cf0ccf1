/*
 * Narrows the previous result to tickets scheduled for the current hour. Those tickets are read
 * from the ADX TIMELINE cached map, keyed by hour, and passed with the previous result to the
 * inherited mixed step.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;

import java.time.LocalTime;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Desc Adx渠道：请求时间定向过滤广告标签id
 */
@Component
public class AdxTimelineStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxTimelineStrategy.class);

    protected AdxTimelineStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        // Hour of day from 0 to 23 in the JVM's default time zone, e.g. 14:30 gives 14, so the
        // matching tickets change at each hour boundary.
        int hour = LocalTime.now().getHour();
        Set<String> ticketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.TIMELINE,
                CacheMapKeyGenerator.TimelineKey.generate(hour));
        invocation.setLastResult(mixed(invocation.getLastResult(), ticketIds));
        if (log.isDebugEnabled()) {
            log.debug("adx timeline strategy ={}", invocation.getLastResult().toString());
        }
    }
}
