/*
 * Indexes tickets by hour of day for the time-of-day part of the targeting cache. For ADX and
 * normal tickets alike, the old timeline's hours are removed under the new ticket's ID and, if the
 * new version is available, its hours are added, one key per hour. RuleUtils.getTimeline parses
 * the rule into start and end entries. There is no "all" fallback here, so a timeline with no
 * entries writes nothing.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.model.so.TicketTimelineRuleSo;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.abe.common.utils.RuleUtils;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.math.BigInteger;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>Title:TimelineHandler</p>
 * <p>Description: 时间线定向缓存处理</p>
 */
@Component
public class TimelineHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(TimelineHandler.class);

    public TimelineHandler() {
        super();
    }

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {
        Byte type = now.getType();

        if (isAdxTicket(type)) { //ADX定向
            // Old hours are removed first so that hours kept in both versions remain set once the
            // new ones are added.
            if (old != null) {
                // 首先处理旧定向
                handleAdxTimelineRule(context, now.getId(), old.getTimeline(), true);
            }
            if (now.isAvailableForStatus()) {
                handleAdxTimelineRule(context, now.getId(), now.getTimeline(), false);
            }
        } else if (isNormalTicket(type)) { //普通定向
            if (old != null) {
                handleNormalTimelineRule(context, now.getId(), old.getTimeline(), true);
            }
            if (now.isAvailableForStatus()) {
                handleNormalTimelineRule(context, now.getId(), now.getTimeline(), false);
            }
        }
    }

    /**
     * 处理adx定向的时间段定向缓存信息
     *
     * @param context      上下文
     * @param ticketId     定向ID
     * @param timelineRule 定向中的时间段定向规则
     * @param isDelCache   true,旧的定向数据   false 新的定向数据
     */
    private void handleAdxTimelineRule(CacheContext context, BigInteger ticketId, Rule timelineRule, boolean isDelCache) {
        List<TicketTimelineRuleSo.Entry> entryList = RuleUtils.getTimeline(timelineRule);
        for (TicketTimelineRuleSo.Entry entry : entryList) {
            // Hours run from startHour inclusive to endHour exclusive: an entry from 8 to 11
            // touches keys 8, 9 and 10, and an entry whose endHour is not above startHour touches
            // none.
            for (int t = entry.getStartHour(); t < entry.getEndHour(); t++) {
                if (isDelCache) {
                    context.delCache(CacheContext.AdxMapName.Strategy.TIMELINE, CacheMapKeyGenerator.TimelineKey.generate(t), ticketId);
                } else {
                    context.setCache(CacheContext.AdxMapName.Strategy.TIMELINE, CacheMapKeyGenerator.TimelineKey.generate(t), ticketId);
                }
            }
        }
    }

    /**
     * 处理普通类型的定向时间段定向信息
     *
     * @param context      上下文
     * @param ticketId     定向ID
     * @param timelineRule 定向中的时间段定向规则
     * @param isDelCache   true,旧的定向数据   false 新的定向数据
     */
    private void handleNormalTimelineRule(CacheContext context, BigInteger ticketId, Rule timelineRule, boolean isDelCache) {
        List<TicketTimelineRuleSo.Entry> entryList = RuleUtils.getTimeline(timelineRule);
        for (TicketTimelineRuleSo.Entry entry : entryList) {
            // Same hour expansion as the ADX method, written under the normal strategy instead.
            for (int t = entry.getStartHour(); t < entry.getEndHour(); t++) {
                if (isDelCache) {
                    context.delCache(CacheContext.NormalMapName.Strategy.TIMELINE, CacheMapKeyGenerator.TimelineKey.generate(t), ticketId);
                } else {
                    context.setCache(CacheContext.NormalMapName.Strategy.TIMELINE, CacheMapKeyGenerator.TimelineKey.generate(t), ticketId);
                }
            }
        }
    }
}
