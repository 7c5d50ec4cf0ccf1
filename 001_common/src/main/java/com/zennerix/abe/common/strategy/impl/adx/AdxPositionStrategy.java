/*
 * Narrows candidate ad tickets by ad position for each impression of a bid request, and starts a
 * new result instead of building on an earlier one. Each impression's tag id is mapped to a
 * position id through a hash fetched with the Fetcher. The position's ticket set is read from the
 * cached ADX POSITION map and trimmed to tickets that are keys of the PACKAGE map. The sets are
 * then stored under "impressionId:positionId" keys as the invocation's last result. It also fills
 * the invocation's tag-to-position map for later stages to read.
 */
package com.zennerix.abe.common.strategy.impl.adx;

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

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Desc 广告位置定向-通过广告位置id过滤广告标签id
 * 广告位置id直接从缓存获取，无需经过计算
 */
@Component
public class AdxPositionStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxPositionStrategy.class);

    @Autowired
    private Fetcher fetcher;

    protected AdxPositionStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filter(StrategyInvocation invocation) {
        // Clears any earlier result so this stage always starts a new chain rather than merging
        // into a previous one.
        if (invocation.getLastResult() != null) {
            invocation.setLastResult(null);
        }
        Map<String,String> adxTagToPositionMap = fetcher.hfetchall(
                new TargetFactory()
                .keyGenerator(TicketKeyGenerator.Media.getAdxPositionIds())
                .skipNativeCache(false)
                .cls(String.class)
                .build());
        // An empty or absent mapping means no impression can be placed, so the whole request fails
        // here.
        if (CollectionUtils.isEmpty(adxTagToPositionMap)) {
            throw RTBException.build(ServiceErrEnum.POSITION_TAG_ID_MAP_IS_NULL);
        }
        BidRequest request = invocation.getRequest();
        Map<String, Set<String>> result = Maps.newHashMap();
        for (Impression imp : request.getImps()) {
            String tagId = imp.getTag_id();
            //媒体编码和广告位置编码合取的key
            String positionId = adxTagToPositionMap.get(request.getAdx().getCode()+"_"+tagId);
            // A single impression without a position fails the whole request, not just that
            // impression.
            if(StringUtils.isEmpty(positionId)){
                throw RTBException.build(ServiceErrEnum.POSITION_ID_IS_NULL);
            }
            //将tagId 和positionId缓存至invocation中
            invocation.getTagToPositionMap().put(tagId,positionId);
            // The tag-to-position pair is recorded before the ticket lookup, so it is kept even
            // for impressions that end up with no tickets.
            Set<String> impTicketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.POSITION,
                    CacheMapKeyGenerator.PositionKey.generate(positionId));
            // Impressions whose position has no tickets are left out of the result rather than
            // stored with an empty set.
            if (!CollectionUtils.isEmpty(impTicketIds)) {
                Set<String> adxPackageTicketIds = abeCaching.getContext().chooseAdxMap(CacheContext.AdxMapName.Strategy.PACKAGE).keySet();
                // When the PACKAGE map is empty, the position's tickets are kept unfiltered
                // instead of being cut to nothing.
                if (!CollectionUtils.isEmpty(adxPackageTicketIds)) {
                    impTicketIds.retainAll(adxPackageTicketIds);
                }
                // This "impressionId:positionId" key, e.g. "1:p9", is the format that
                // PositionStrategy reads back from the last result.
                result.put(imp.getId() + ":" + positionId, impTicketIds);
            }
        }
        // No impression produced any tickets, so the request is rejected.
        if (CollectionUtils.isEmpty(result)) {
            throw RTBException.build(ServiceErrEnum.ADX_TICKET_IS_NULL);
        }
        if (log.isDebugEnabled()) {
            log.debug("adx position strategy ={}", result.toString());
        }
        invocation.setLastResult(result);
    }
}
