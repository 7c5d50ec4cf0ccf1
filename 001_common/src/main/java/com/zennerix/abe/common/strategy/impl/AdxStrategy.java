/*
 * Runs the adx filtering chain on one invocation, with each step narrowing its candidate map in
 * turn. The steps share the invocation, so their order matters. An exception from any step stops
 * the later steps, including the one mixed raises when nothing survives.
 */
package com.zennerix.abe.common.strategy.impl;

import com.zennerix.abe.common.StrategyProperties;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.strategy.impl.adx.AdxBudgetDailyStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxDailyDataStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxOsStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxPositionStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxRegionStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxThirdCrowdPackStrategy;
import com.zennerix.abe.common.strategy.impl.adx.AdxTimelineStrategy;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 处理adx策略
 **/
@Component
public class AdxStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxStrategy.class);

    @Resource
    private AdxBudgetDailyStrategy adxBudgetDailyStrategy;
    @Resource
    private AdxDailyDataStrategy adxDailyDataStrategy;
    @Resource
    private AdxRegionStrategy adxRegionStrategy;
    @Resource
    private AdxOsStrategy adxOsStrategy;
    @Resource
    private AdxTimelineStrategy adxTimelineStrategy;
    @Resource
    private AdxPositionStrategy adxPositionStrategy;
    @Resource
    private AdxThirdCrowdPackStrategy adxThirdCrowdPackStrategy;
    @Resource
    private StrategyProperties strategyProperties;

    public void filter(StrategyInvocation invocation) {

        // Position filtering runs first. The crowd-pack step runs only when the crowdPack property
        // is Boolean true; a null value counts as disabled.
        adxPositionStrategy.filter(invocation);

        if (strategyProperties.getCrowdPack() != null && strategyProperties.getCrowdPack()) {
            adxThirdCrowdPackStrategy.filter(invocation);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("CrowdPackStrategy is disabled");
            }
        }

        // Operating system, region, timeline and daily delivery pacing follow, and the pacing step
        // reads live counters for each remaining id.
        adxOsStrategy.filter(invocation);
        adxRegionStrategy.filter(invocation);
        adxTimelineStrategy.filter(invocation);
        adxDailyDataStrategy.filter(invocation);
    }
}
