/*
 * Keeps the region part of the targeting cache in step with a ticket change, using the same steps
 * for ADX and normal tickets with only the strategy differing. The old version's region codes are
 * removed under the new ticket's ID, then, if the new version is available, its codes are added. A
 * ticket with no region codes, whether its rule is missing or lists none, goes under the single
 * key generated from "all" instead of per-code keys.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.model.so.TicketRegionRuleSo;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.math.BigInteger;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>Title:RegionHandler</p>
 */
@Component
public class RegionHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(RegionHandler.class);

    public RegionHandler() {
        super();
    }

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {

        Byte type = now.getType();
        // Removal of the old codes comes before insertion; in the other order, codes kept in both
        // versions would be stripped after being added.
        if (isAdxTicket(type)) { //ADX定向
            if (old != null) {
                // 如果旧的定向不为空，需要首先进行处理
                handleAdxRegionRule(context, now.getId(), old.getRegion(), true);
            }
            if (now.isAvailableForStatus()) {
                // 如果是投放状态中的定向，需要新增(删除，新增）
                handleAdxRegionRule(context, now.getId(), now.getRegion(), false);
            }

        } else if (isNormalTicket(type)) { //普通定向
            if (old != null) {
                handleNormalRegionRule(context, now.getId(), old.getRegion(), true);
            }
            if (now.isAvailableForStatus()) {
                handleNormalRegionRule(context, now.getId(), now.getRegion(), false);
            }
        }

    }

    /**
     * 处理adx定向的区域定向缓存信息
     *
     * @param context      上下文
     * @param ticketId     定向ID
     * @param regionRule   定向中的“地域定向”规则
     * @param isDelCache   true,旧的定向数据   false 新的定向数据
     */
    private void handleAdxRegionRule(CacheContext context, BigInteger ticketId, Rule regionRule, boolean isDelCache) {

        List<String> regionCodeList = getOpenRegionCodeList(regionRule);

        // Each code becomes a key through RegionKey.generate; for example, codes A and B give two
        // calls with the same ticket ID.
        if (!CollectionUtils.isEmpty(regionCodeList)) {
            for (String code : regionCodeList) {
                if (isDelCache) {
                    context.delCache(CacheContext.AdxMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate(code), ticketId);
                } else {
                    context.setCache(CacheContext.AdxMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate(code), ticketId);
                }
            }
        } else {
            // An empty list means no region restriction, and here "all" goes through
            // RegionKey.generate, whereas OsHandler passes the bare string.
            if (isDelCache) {
                // 从全开缓存中删除
                context.delCache(CacheContext.AdxMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate("all"), ticketId);
            } else {
                // 设置到全开缓存中
                context.setCache(CacheContext.AdxMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate("all"), ticketId);
            }
        }
    }

    /**
     * 处理普通类型的定向区域定向信息
     *
     * @param context      上下文
     * @param ticketId     定向ID
     * @param regionRule   定向中的“地域定向”规则
     * @param isDelCache   true,旧的定向数据   false 新的定向数据
     */
    private void handleNormalRegionRule(CacheContext context, BigInteger ticketId, Rule regionRule, boolean isDelCache) {
        List<String> regionCodeList = getOpenRegionCodeList(regionRule);

        // Same steps as the ADX method, but written under NormalMapName rather than AdxMapName.
        if (!CollectionUtils.isEmpty(regionCodeList)) {
            for (String code : regionCodeList) {
                if (isDelCache) {
                    context.delCache(CacheContext.NormalMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate(code), ticketId);
                } else {
                    context.setCache(CacheContext.NormalMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate(code), ticketId);
                }
            }
        } else {
            if (isDelCache) {
                // 从全开缓存中删除
                context.delCache(CacheContext.NormalMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate("all"), ticketId);
            } else {
                // 设置到全开缓存中
                context.setCache(CacheContext.NormalMapName.Strategy.REGION, CacheMapKeyGenerator.RegionKey.generate("all"), ticketId);
            }
        }
    }

    /**
     * Copies the rule into TicketRegionRuleSo, which parses its entries. It returns null both for
     * a missing rule and for an empty entry list, so callers need only one emptiness check.
     */
    private List<String> getOpenRegionCodeList(Rule regionRule) {

        if (null == regionRule) {
            return null;
        }

        TicketRegionRuleSo ruleSo = new TicketRegionRuleSo();
        ruleSo.setId(regionRule.getId());
        ruleSo.setTarget(regionRule.getTarget());
        ruleSo.setTargetId(regionRule.getTargetId());
        ruleSo.setRuleType(regionRule.getRuleType());
        ruleSo.setRuleValue(regionRule.getRuleValue());
        List<String> open = ruleSo.getEntries();
        if (CollectionUtils.isEmpty(open)) {
            return null;
        }
        return open;

    }
}
