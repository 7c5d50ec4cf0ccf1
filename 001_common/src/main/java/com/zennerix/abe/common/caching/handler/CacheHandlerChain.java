/*
 * Entry point for a ticket update. Once Spring has set the context, afterPropertiesSet collects
 * every AbstractCacheHandler bean and links them in the order returned. handler then filters the
 * (old, now) pair and starts the first link, which passes the update along the rest.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CacheHandlerChain implements Handler, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(CacheHandlerChain.class);

    private Collection<AbstractCacheHandler> handlers;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 拼接各个处理链
     */
    private void assemble() {
        List<AbstractCacheHandler> list = Lists.newArrayList(handlers);

        // Links each handler to the one after it. The last keeps its existing next, which is END
        // unless set otherwise.
        for (int i = 0; i < handlers.size() - 1; i ++) {
            list.get(i).setNext(list.get(i + 1));
        }
    }

    /**
     * 引导程序至处理链
     */
    @Override
    public void handler(CacheContext context, TicketOfRules old, TicketOfRules now) {

        // A pair whose ids differ is dropped before any handler runs.
        if(!Objects.isNull(old) && !old.getId().equals(now.getId())){
            if (log.isDebugEnabled()) {
                log.debug("err old & now ticket id {}, {}", old.getId(), now.getId());
            }
            return;
        }

        if (Objects.isNull(old)) {
            // A new ticket that is not yet available is ignored. An existing ticket goes through
            // even when unavailable, and handlers such as AppHandler then remove its entries.
            if (!now.isAvailableForStatus()) {
                return;
            }
            // 第一次添加券
            Lists.newArrayList(handlers).get(0).handler(context, old, now);
        } else {
            // 已存在券
            Lists.newArrayList(handlers).get(0).handler(context, old, now);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Needs at least one handler bean; with none, get(0) in handler throws
        // IndexOutOfBoundsException.
        handlers = applicationContext.getBeansOfType(AbstractCacheHandler.class).values();
        assemble();
    }
}
