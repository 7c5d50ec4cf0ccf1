/*
 * Paces adx candidates that have a daily click or show cap. For each surviving id it reads the
 * ticket's cap and speed. Under uniform pacing it compares the count already delivered in the
 * current ten-minute section of the hour against a per-section limit and removes ids that are over
 * it. Ids with no positive cap or an unknown speed are removed, accelerated ids are kept
 * unchecked, and the remaining set is intersected into the candidate map.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.AbeProperties;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.constant.TicketDailyDataTypeEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.utils.RuleUtils;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;
import com.zennerix.warcar.cache.KeyGenerator;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.Target;
import com.zennerix.warcar.xcache.TargetFactory;

import java.time.LocalTime;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * adx计价方式为点击和曝光时分情况
 **/
@Component
public class AdxDailyDataStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxDailyDataStrategy.class);

    @Autowired
    @Qualifier("abeLoadingCacheFetcher")
    private Fetcher fetcher;

    @Resource
    private AbeProperties abeProperties;

    protected AdxDailyDataStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        Map<String, Set<String>> lastResult = invocation.getLastResult();


        // The wall clock picks the section: at 14:37 hour is 14 and section is 37 / 10 = 3, so
        // sections run from 0 to 5.
        LocalTime localTime = LocalTime.now();
        int hour = localTime.getHour();
        int section = localTime.getMinute() / 10;


        Set<String> ticketSet = getLastResultValues(lastResult);
        for (Iterator<String> iterator = ticketSet.iterator(); iterator.hasNext(); ) {
            String ticketId = iterator.next();
            TicketOfRules ticket = (TicketOfRules) abeCaching.get("com.zennerix.adsprod.facade.ticket.TicketOfRules$" + ticketId);
            Integer clickMaximum = ticket.getTicketAdx().getClickMaximum();
            Integer showMaximum = ticket.getTicketAdx().getShowMaximum();
            TicketAdx ticketAdx = ticket.getTicketAdx();
            short speed = ticketAdx.getSpeed();


            // A positive click cap takes precedence, and the id is judged on clicks only even if
            // it also has a show cap. Speed 2 means uniform pacing and speed 1 means accelerated;
            // any other speed removes the id.
            if (clickMaximum != null && clickMaximum > 0) {
                if (2 == speed) {
                    try {
                        uniformSpeed(hour, section, ticketId, iterator, ticket.getTimeline(), TicketDailyDataTypeEnum.CLICK);
                        continue;
                    } catch (RTBException e) {
                        continue;
                    }
                } else if (1 == speed) {
                    //加速,暂不处理
                    continue;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("click speed err");
                    }
                    iterator.remove();
                    continue;
                }
            }

            // This is reached only when there is no positive click cap, and the same speed rules
            // apply to shows.
            if (showMaximum != null && showMaximum > 0) {
                if (2 == speed) {
                    try {
                        uniformSpeed(hour, section, ticketId, iterator, ticket.getTimeline(), TicketDailyDataTypeEnum.SHOW);
                        continue;
                    } catch (RTBException e) {
                        continue;
                    }
                } else if (1 == speed) {
                    //加速,暂不处理
                    continue;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("show num err");
                    }
                    iterator.remove();
                    continue;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("show/click num err");
            }
            // Neither cap is positive, so the id cannot be paced and is dropped.
            iterator.remove();

        }

        // mixed throws if every id was removed.
        invocation.setLastResult(mixed(lastResult, ticketSet));
        if (log.isDebugEnabled()) {
            log.debug("adx daily data strategy ={}", lastResult.toString());
        }
    }


    /**
     * 加速投放
     *
     * @param iterator
     * @param ticketId
     */
    private void speedUp(Iterator<String> iterator, String ticketId, TicketDailyDataTypeEnum type, int val) {
        // Checks one id's daily click or view total, fetched as a single hash field, against val.
        // A missing total keeps the id, and a total at or above val removes it; e.g. val 50 with
        // 50 used removes it.
        KeyGenerator keyGenerator = null;
        switch (type) {
            case CLICK:
                keyGenerator = TicketKeyGenerator.Statistics.getClickOfDaily();
                break;
            case SHOW:
                keyGenerator = TicketKeyGenerator.Statistics.getViewOfDaily();
                break;
            default:
                throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
        }

        Target<Long> target = new TargetFactory()
                .keyGenerator(keyGenerator)
                .skipNativeCache(false)
                .field(ticketId)
                .cls(Long.class)
                .build();
        Long used = fetcher.hfetch(target);

        if (Objects.isNull(used)) {
            return;
        }

        if (used.intValue() >= val) {
            iterator.remove();
            return;
        }

    }

    /**
     * 按时间去匹匀速投放
     *
     * @param section   当前时段
     * @param hour      当前小时
     * @param ticketId
     * @param iterator
     * @param timeline
     */
    private void uniformSpeed(int hour, int section, String ticketId, Iterator<String> iterator, Rule timeline, TicketDailyDataTypeEnum typeEnum) {
        // Reads every id's count for the given hour and section in one hash fetch; an empty map
        // keeps the id, and a missing entry counts as zero. The per-section limit comes from the
        // cache context and is forced to -1 when the timeline has fewer than two sections, which
        // process turns into an exception. A missing limit becomes 0.
        KeyGenerator keyGenerator = null;
        CacheContext.AdxMapName.Daily adxMapName = null;
        switch (typeEnum) {
            case CLICK:
                keyGenerator = TicketKeyGenerator.Statistics.getAdxSectionClick(String.valueOf(hour), String.valueOf(section));
                adxMapName = CacheContext.AdxMapName.Daily.CLICK;
                break;
            case SHOW:
                keyGenerator = TicketKeyGenerator.Statistics.getAdxSectionShow(String.valueOf(hour), String.valueOf(section));
                adxMapName = CacheContext.AdxMapName.Daily.SHOW;
                break;
            default:
                throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
        }

        Target<Long> target = new TargetFactory()
                .keyGenerator(keyGenerator)
                .skipNativeCache(false)
                .cls(Long.class)
                .build();
        Map<String, Long> map = fetcher.hfetchall(target);
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        Long used = map.get(ticketId);

        // Limits are stored per map name, CLICK or SHOW, matching the counter picked above.
        Integer max = abeCaching.getContext().getTicketDailyMaxNum(adxMapName, ticketId);
        if (RuleUtils.isLessThanTwoSection(timeline)) {
            max = -1;
        }
        if (max == null) {
            max = 0;
        }
        if (used == null) {
            used = 0L;
        }
        process(iterator, max, used);

    }


    /**
     * Decides whether one id has exceeded its section limit, removing it through the shared
     * iterator.
     */
    private void process(Iterator<String> iterator, int max, long used) {
        if (log.isDebugEnabled()) {
            log.debug("当前时间段可投放{},已投放{}", max, used);
        }

        //间隔小于2个当前时段最大投放点击曝光数量为-1
        if (max == -1) {
            if (log.isDebugEnabled()) {
                log.debug("不到2个投放区间，直接加速投放");
            }
            throw RTBException.build(ServiceErrEnum.LESS_THAN_MINIMUM_SECTION);

        }


        // If nothing has been delivered yet in this section, the id is kept, even when max is 0.
        if (used == 0L) {
            if (log.isDebugEnabled()) {
                log.debug("没有已经曝光/点击的数据");
            }
            return;
        }

        /**
         * 设置可以浮动的最大值，按max的 0.8计算
         * 如used小于等于浮动最大值，正常跑，大于则移除
         */
        max = (int) (max * abeProperties.getUniformSpeedScale());
        // The scaled limit is truncated to int: max 7 with scale 0.8 gives 5, so a used count of 5
        // is kept and 6 is removed. A max of 0 removes any id with deliveries.
        if (used <= max) {
            return;
        }
        iterator.remove();
    }
}
