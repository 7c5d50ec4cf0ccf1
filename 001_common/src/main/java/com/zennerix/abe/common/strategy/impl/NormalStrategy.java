/*
 * Runs the regular, non-adx filtering chain on one invocation and logs its elapsed wall-clock time
 * in milliseconds at debug level. Each step narrows the shared candidate map. An exception from
 * any step, such as the empty-result error from mixed, skips every later step and the timing log.
 */
package com.zennerix.abe.common.strategy.impl;

import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.strategy.impl.ticket.AppStrategy;
import com.zennerix.abe.common.strategy.impl.ticket.PositionStrategy;
import com.zennerix.abe.common.strategy.impl.ticket.RegionStrategy;
import com.zennerix.abe.common.strategy.impl.ticket.SpecialTagsForUserStrategy;
import com.zennerix.abe.common.strategy.impl.ticket.TimesAndGroupStrategyStrategy;
import com.zennerix.abe.common.strategy.impl.ticket.TimesAndGroupStrategyStrategy2;
import com.zennerix.abe.common.strategy.impl.ticket.UserOsStrategy;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 处理常规策略
 **/
@Component
public class NormalStrategy {

    private static final Logger log = LoggerFactory.getLogger(NormalStrategy.class);

    @Resource
    private AppStrategy appStrategy;
    @Resource
    private PositionStrategy positionStrategy;
    @Resource
    private RegionStrategy regionStrategy;
    @Resource
    private SpecialTagsForUserStrategy specialTagsForUserStrategy;
    @Resource
    private TimesAndGroupStrategyStrategy timesAndGroupStrategyStrategy;
    @Resource
    private TimesAndGroupStrategyStrategy2 timesAndGroupStrategyStrategy2;
    @Resource
    private UserOsStrategy userOsStrategy;


    public void filter(StrategyInvocation invocation) {

        long startTime = System.currentTimeMillis();
        // The fixed order is position, app, region, user OS and special user tags, then the
        // times-and-group check through its second variant.
        positionStrategy.filter(invocation);
        appStrategy.filter(invocation);
        regionStrategy.filter(invocation);
        userOsStrategy.filter(invocation);
        specialTagsForUserStrategy.filter(invocation);

        timesAndGroupStrategyStrategy2.filter(invocation);

        // Time is measured with currentTimeMillis, so system clock changes can skew the logged
        // cost.
        long endTime = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("normal Strategy cost = {}", endTime - startTime);
        }
    }
}
