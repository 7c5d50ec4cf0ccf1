/*
 * Base for a chain of handlers over ticket updates. Each subclass's doHandleCache updates the
 * shared CacheContext for an (old, now) pair, and handler then passes the same arguments to the
 * next link. An exception in one link is logged and swallowed, so later links still run. The chain
 * stops at END or at a null next.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCacheHandler implements Handler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCacheHandler.class);

    private Handler next;

    public void setNext(Handler next) {
        this.next = next;
    }

    public AbstractCacheHandler() {
        // Defaults next to the no-op END, so a handler that setNext never rewires still ends the
        // chain quietly.
        this(END);
    }

    public AbstractCacheHandler(Handler next) {
        this.next = next;
    }

    /**
     * 处理缓存(TicketOfRule)
     * @param old 老券
     * @param now 现在券
     */
    public abstract void doHandleCache(CacheContext context,final TicketOfRules old,final TicketOfRules now);

    /**
     * 流程
     */
    @Override
    public void handler(final CacheContext context, TicketOfRules old, TicketOfRules now) {
        try {
            doHandleCache(context, old, now);
        } catch (Exception e) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("intercept: ", e);
            }
        }

        if (null == next) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("next handler is null, ignore.");
            }
            return;
        }

        next.handler(context, old, now);
    }

    /**
     * Type codes 5 and 6 count as ADX. A null type throws NullPointerException on unboxing.
     */
    protected boolean isAdxTicket(Byte type) {
        if (type.byteValue() == 6 || type.byteValue() == 5)
            return true;
        return false;
    }

    protected boolean isNormalTicket(Byte type) {
        if (type.byteValue() == 1)
            return true;
        return false;
    }
}
