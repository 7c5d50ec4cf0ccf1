/*
 * Removes from the invocation's candidate ticket ids the tickets closed for the requesting user.
 * They are read as one cached set keyed by that user's id, and the native cache is skipped. As
 * with the other ticket strategies, it runs the base filter first and returns early on a missing
 * user, a blank id or nothing cached. It then stores mixed() of the previous result and the pruned
 * ids.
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

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 判断时间/分日限
 *
 */
@Component
public class TimesAndGroupStrategyStrategy2 extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(TimesAndGroupStrategyStrategy2.class);

    @Resource
    private Fetcher fetcher;

    protected TimesAndGroupStrategyStrategy2(AbeCaching abeCaching) {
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
        Set<String> closed = fetcher.fetch(new TargetFactory()
                .cls(Set.class)
                .keyGenerator(TicketKeyGenerator.User.getClosedTicketByUid(uid))
                .skipNativeCache(true).build());

        // A null or empty set means nothing is closed for this user, so the previous result is
        // kept as is.
        if(CollectionUtils.isEmpty(closed)){
            return;
        }
        Set<String> sets = getLastResultValues(lastResult);
        // The cached set holds ticket ids directly, so one removeAll does the pruning. For
        // example, candidates {t1, t2, t3} minus closed {t2} leaves {t1, t3}.
        sets.removeAll(closed);
        invocation.setLastResult(mixed(lastResult, sets));
        if (log.isDebugEnabled()) {
            log.debug("normal time/group strategy ={}", lastResult.toString());
        }
    }
}
