/*
 * Removes adx candidates whose spend for the day has reached their daily budget. It reads one hash
 * of used daily budget keyed by id from the fetcher and checks each surviving id against its
 * cached rules. The candidate map is then intersected with what remains, and when the hash is
 * empty nothing is filtered.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.Target;
import com.zennerix.warcar.xcache.TargetFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * adx日预算策略：当日已用预算达到日预算的票被过滤掉
 **/
@Deprecated
@Component
public class AdxBudgetDailyStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxBudgetDailyStrategy.class);

    @Autowired
    @Qualifier("abeLoadingCacheFetcher")
    private Fetcher fetcher;

    protected AdxBudgetDailyStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        Map<String, Set<String>> lastResult = invocation.getLastResult();


        Target<Long> target = new TargetFactory()
                .keyGenerator(TicketKeyGenerator.Statistics.getBudgetOfDaily())
                .skipNativeCache(false)
                .cls(Long.class)
                .build();
        // The used amounts for all ids come back in one hash read; an empty or null map returns
        // early and leaves the candidates unchanged.
        Map<String, Long> budgeDailyMap = fetcher.hfetchall(target);
        if (CollectionUtils.isEmpty(budgeDailyMap)){
            return;
        }

        Set<String> sets = getLastResultValues(lastResult);
        for (Iterator<String> iterator = sets.iterator(); iterator.hasNext(); ) {
            String ticketId = iterator.next();
            // Rules are looked up by the class name plus '$' plus the id. An id with no used
            // entry, or with a used value of zero, is kept.
            TicketOfRules ticket = (TicketOfRules) abeCaching.get("com.zennerix.adsprod.facade.ticket.TicketOfRules$" + ticketId);
            Long used = budgeDailyMap.get(ticketId);
            // Removal needs budget <= used: with a budget of 100, a used value of 100 or 120
            // removes the id, and 99 keeps it.
            if (used != null && used > 0 && ticket.getBudgetDaily().compareTo(used.intValue()) <= 0) {
                iterator.remove();
            }
        }


        invocation.setLastResult(mixed(lastResult, sets));

        if (log.isDebugEnabled()) {
            log.debug("adx Budget strategy ={}", lastResult.toString());
        }

    }
}
