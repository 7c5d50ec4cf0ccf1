/*
 * Drops from the invocation's candidate ticket ids every ticket whose closed-user set contains the
 * requesting user's id. It runs the base filter first. It returns without touching the last result
 * when the user, its id or the cached data is missing. The whole closed-ticket hash is read
 * through Fetcher.hfetchall, with the native cache allowed. The surviving ids are passed with the
 * previous result to mixed(), and that result is stored back on the invocation.
 */
package com.zennerix.abe.common.strategy.impl.ticket;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.TargetFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 判断时间/分日限
 *
 */
@Deprecated
@Component
public class TimesAndGroupStrategyStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(TimesAndGroupStrategyStrategy.class);

    @Resource
    private Fetcher fetcher;

    protected TimesAndGroupStrategyStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        BidRequest request = invocation.getRequest();
        User user = request.getUser();
        if (Objects.isNull(user)) {
            //无需过滤
            return;
        }
        String uid = user.getId();
        Map<String, Set<String>> lastResult = invocation.getLastResult();

        //如果没有uid，不参与计算
        if(StringUtils.isBlank(uid)){
            //无需过滤
            return;
        }

        //如果缓存为空，不过滤
        Map<String,Set> closedMap = fetcher.hfetchall(new TargetFactory()
                .cls(Set.class)
                .keyGenerator(TicketKeyGenerator.User.getClosedTicket())
                .skipNativeCache(false).build());
        // A null or empty hash means no ticket is closed for anyone, so the previous result stays
        // in place unchanged.
        if(MapUtils.isEmpty(closedMap)){
            return;
        }
        Set<String> sets = getLastResultValues(lastResult);
        Iterator<String> iterator = sets.iterator();
        while(iterator.hasNext()){
            // The hash is keyed by ticket id and holds the user ids closed for that ticket. For
            // example, with closedMap {"t1":{"u9"}}, uid "u9" and candidates {t1, t2}, only t2
            // survives.
            Set<String> uids = closedMap.get(iterator.next());
            if(!CollectionUtils.isEmpty(uids)
                    && uids.contains(uid)){
                // Removing through the iterator keeps the loop from failing with a
                // ConcurrentModificationException on the set it walks.
                iterator.remove();
            }
        }
        invocation.setLastResult(mixed(lastResult, sets));
        if (log.isDebugEnabled()) {
            // This logs the map read before setLastResult, not the value just stored.
            log.debug("normal time/group strategy ={}", lastResult.toString());
        }
    }
}
