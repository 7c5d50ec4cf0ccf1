/*
 * Single-method contract for one link in the cache update chain, which receives the shared context
 * along with the old and new ticket.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 程序处理逻辑
 */
public interface Handler {

    /**
     * Terminal link that only logs at debug level. AbstractCacheHandler uses it as the default
     * next.
     */
    Handler END = new Handler() {
        private final Logger LOGGER = LoggerFactory.getLogger(Handler.class);
        @Override
        public void handler(CacheContext context, TicketOfRules old, TicketOfRules now) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Interceptor execution chain is ended.");
            }
        }
    };

    void handler(CacheContext context, TicketOfRules old, TicketOfRules now);
}
