/*
 * Runs the base filtering, then passes the previous result and the cached app-targeting ticket set
 * through the inherited mixed step, and stores the outcome as the new last result.
 */
package com.zennerix.abe.common.strategy.impl.ticket;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Desc APP应用定向过滤广告标签id
 */
@Component
public class AppStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AppStrategy.class);

    protected AppStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        // This set comes straight from the cache context and does not depend on anything in the
        // bid request.
        Set<String> ticketIds = abeCaching.getContext().getAppCache();
        invocation.setLastResult(mixed(invocation.getLastResult(), ticketIds));
        if (log.isDebugEnabled()) {
            log.debug("normal app strategy ={}", invocation.getLastResult().toString());
        }
    }
}
