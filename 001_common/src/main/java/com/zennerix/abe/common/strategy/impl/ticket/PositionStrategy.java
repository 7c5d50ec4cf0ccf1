/*
 * Replaces the per-impression result with tickets whitelisted for each impression's ad position in
 * the NORMAL POSITION_WHITE cached map. Positions are found as in AdxPositionStrategy, by joining
 * the ADX code and the tag id. When the previous result holds ADX tickets under the same
 * "impressionId:positionId" key, the whitelist is narrowed to the tickets those ADX tickets map to
 * in the PACKAGE map. The stage therefore expects to follow one that leaves results in that key
 * format. It throws when no impression yields a whitelisted position.
 */
package com.zennerix.abe.common.strategy.impl.ticket;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.TargetFactory;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Desc 广告位置定向-通过广告位置id过滤广告标签id
 */
@Component
public class PositionStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(PositionStrategy.class);

    @Resource
    private Fetcher fetcher;

    protected PositionStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filter(StrategyInvocation invocation) {
        // Works from a copy of the previous map; the copy is only read, and the new result
        // replaces the invocation's result at the end.
        Map<String, Set<String>> lastResult = Maps.newHashMap(invocation.getLastResult());
        Map<String,String> adxTagToPositionMap = fetcher.hfetchall(
                new TargetFactory()
                .keyGenerator(TicketKeyGenerator.Media.getAdxPositionIds())
                .skipNativeCache(false)
                .cls(String.class)
                .build());
        // An empty mapping stops the request, as does any impression below whose position cannot
        // be found.
        if (CollectionUtils.isEmpty(adxTagToPositionMap)) {
            throw new IllegalArgumentException("adxTagToPositionMap is null");
        }
        BidRequest request = invocation.getRequest();
        Map<String, Set<String>> result = new HashMap<>();
        for (Impression imp : request.getImps()) {
            String tagId = imp.getTag_id();
            //媒体编码和广告位置编码合取的key
            String positionId = adxTagToPositionMap.get(request.getAdx().getCode()+"_"+tagId);
            if(StringUtils.isEmpty(positionId)){
                throw new IllegalArgumentException("can't find positionId");
            }
            Set<String> whiteTicketIds = abeCaching.getContext().getTicketCollections(CacheContext.NormalMapName.Strategy.POSITION_WHITE,
                    CacheMapKeyGenerator.PositionKey.generate(positionId));
            // Positions with no whitelist are skipped, so their impressions drop out of the new
            // result entirely.
            if (!CollectionUtils.isEmpty(whiteTicketIds)) {
                String key = imp.getId() + ":" + positionId;
                Set<String> ls = lastResult.get(key);
                // When earlier ADX tickets exist for the key, the whitelist keeps only their
                // package tickets; for example, whitelist {n1, n2} against package tickets {n2,
                // n3} leaves {n2}. With no earlier tickets, the whitelist is kept whole.
                if (!CollectionUtils.isEmpty(ls)) {
                    whiteTicketIds.retainAll(getTicketPackageByAdxTicketIds(ls));
                }
                // An impression whose narrowed whitelist came out empty is still stored, with an
                // empty set.
                result.put(key, whiteTicketIds);
            }
        }
        // The request is rejected only when no impression had a whitelisted position at all.
        if (CollectionUtils.isEmpty(result)) {
            throw RTBException.build(ServiceErrEnum.NORMAL_TICKET_IS_NULL);
        }
        invocation.setLastResult(result);
        if (log.isDebugEnabled()) {
            log.debug("normal position strategy ={}", result.toString());
        }
    }

    /**
     * Unions the PACKAGE-map collections of every given ADX ticket id. Ids with no entry add
     * nothing, and empty input gives an empty set.
     */
    private Set<String> getTicketPackageByAdxTicketIds(Set<String> adxTicketIds) {
        if (CollectionUtils.isEmpty(adxTicketIds)) {
            return Sets.newHashSet();
        }
        Set<String> results = Sets.newHashSet();
        for (String tid : adxTicketIds) {
            Set<String> r = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.PACKAGE, tid);
            if (!CollectionUtils.isEmpty(r)) {
                results.addAll(r);
            }
        }

        return results;
    }
}
