/*
 * Removes tickets from the previous result whose crowd-pack targeting does not match the request's
 * task list, editing the sets already held by the invocation. A map from ticket id to its pack set
 * is fetched through the Fetcher. A ticket found in that map survives only if at least one request
 * task is in its set. Tickets missing from the map are kept. If the map is absent or empty, the
 * previous result is left untouched.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.TargetFactory;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @Desc Adx渠道：标签过滤
 */
@Component
public class AdxThirdCrowdPackStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxThirdCrowdPackStrategy.class);
    @Resource
    private Fetcher fetcher;

    protected AdxThirdCrowdPackStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        Map<String, Set<String>> lastResult = invocation.getLastResult();
        // The map itself is never added to or removed from; only the sets inside its entries are
        // changed, through their own iterators below.
        Iterator<Map.Entry<String, Set<String>>> iterator = lastResult.entrySet().iterator();
        Map<String, Set> ticketPackMap = fetcher.hfetchall(
                new TargetFactory()
                .cls(Set.class)
                .skipNativeCache(false)
                .keyGenerator(TicketKeyGenerator.CrowdPack.getTicketCrowdPack())
                .build());
        if (CollectionUtils.isEmpty(ticketPackMap)) {
            if (log.isDebugEnabled()) {
                log.debug("can't find ticket pack map");
            }
            return;
        }
        List<String> tasks = invocation.getRequest().getTasks();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            Set<String> tids = entry.getValue();
            // Removals edit the stored set in place, which is why no new result is set on the
            // invocation afterwards.
            Iterator<String> iteratorId = tids.iterator();
            while (iteratorId.hasNext()) {
                String tid = iteratorId.next();
                if (ticketPackMap.containsKey(tid)) {
                    // A copy of the task list is intersected with the ticket's pack set. For
                    // example, tasks [a, b] with pack {b, c} leave [b] and the ticket stays, while
                    // pack {c} leaves nothing and the ticket is removed.
                    List<String> allow = Lists.newArrayList(tasks);
                    allow.retainAll(ticketPackMap.get(tid));
                    if (allow.size() <= 0) {
                        iteratorId.remove();
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("adx third crowd pack strategy ={}", lastResult.toString());
        }
    }
}
