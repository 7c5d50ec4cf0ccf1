/*
 * Drops candidate tickets that the current user has already clicked through a material tag, as a
 * form of frequency control. For a request with a user, it fetches a map from tag code to the
 * ticket ids that user clicked. It then loads each candidate ticket's rules from the cache and
 * removes the ticket when any of its tags lists that ticket's id as clicked. The remaining ids go
 * through the inherited mixed step with the previous result. With no user or no click records, the
 * previous result stays as it was.
 */
package com.zennerix.abe.common.strategy.impl.ticket;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.adsprod.facade.tag.Tag;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.TargetFactory;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 频控相关：
 * 该用户如有对具备有效点击标签材料的投放单元diu点击的记录，则diu不参与本次竞价；
 *
 */
@Component
public class SpecialTagsForUserStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(SpecialTagsForUserStrategy.class);

    @Resource
    private Fetcher fetcher;

    protected SpecialTagsForUserStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        BidRequest request = invocation.getRequest();
        User user = request.getUser();
        // Requests without a user skip frequency control entirely.
        if(Objects.isNull(user)){
            return;
        }
        String uid = user.getId();
        Map<String, Set<String>> lastResult = invocation.getLastResult();
        // The hash key is built from the user id, so each user has their own
        // tag-to-clicked-tickets hash.
        Map<String, Set> map = fetcher.hfetchall(
                new TargetFactory()
                .keyGenerator(TicketKeyGenerator.User.getValidClickForTag(uid))
                .skipNativeCache(false)
                .cls(Set.class)
                .selector(4).build());
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        Set<String> sets = getLastResultValues(lastResult);
        Iterator<String> iterator = sets.iterator();
        while (iterator.hasNext()) {
            // Ticket rules are cached under the class name, a "$" and the ticket id.
            TicketOfRules ticket = (TicketOfRules) abeCaching.get(TicketOfRules.class.getName() + "$" + iterator.next());
            List<Tag> tags = ticket.getTags();
            // A ticket without tags cannot match any click record, so it is kept.
            if (CollectionUtils.isEmpty(tags)) {
                continue;
            }
            outer:
            for (Tag tag : tags) {
                Set clickedTicketIds = map.get(tag.getCode());
                if (CollectionUtils.isEmpty(clickedTicketIds)) {
                    continue;
                }
                BigInteger ticketId = ticket.getId();
                // Clicked ids are held as strings, so the numeric ticket id is turned into its
                // decimal text before the check.
                if (clickedTicketIds.contains(String.valueOf(ticketId))) {
                    // One matching tag is enough; the loop stops so the same id is not removed
                    // twice.
                    iterator.remove();
                    break outer;
                }
            }
        }
        invocation.setLastResult(mixed(lastResult, sets));
        if (log.isDebugEnabled()) {
            log.debug("normal tag strategy ={}", lastResult.toString());
        }
    }
}
