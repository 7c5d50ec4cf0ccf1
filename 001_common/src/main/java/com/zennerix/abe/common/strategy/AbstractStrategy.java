/*
 * Base for strategies that narrow a shared candidate map in place. filter only checks that the
 * previous strategy's map is non-empty and still holds at least one id. Subclasses call it first,
 * then pass the ids they allow to mixed.
 */
package com.zennerix.abe.common.strategy;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStrategy implements Strategy {

    private static final Logger log = LoggerFactory.getLogger(AbstractStrategy.class);

    protected final AbeCaching abeCaching;

    protected AbstractStrategy(AbeCaching abeCaching) {
        this.abeCaching = abeCaching;
    }

    /**
     * Intersects each value set with ticketIds in place and returns the same map, keeping keys
     * whose sets become empty; e.g. {a:[1,2], b:[3]} with {2,3} gives {a:[2], b:[3]}. An empty or
     * null id set throws, so a strategy that rejects every candidate ends the chain.
     */
    protected Map<String, Set<String>> mixed(Map<String, Set<String>> map, Set<String> ticketIds) {
        if (CollectionUtils.isEmpty(ticketIds)) {
            if (log.isDebugEnabled()) {
                log.debug("{}strategy result is null", this.getClass().getName());
            }
            throw RTBException.build(ServiceErrEnum.STRATEGY_RESULT_SET_IS_NULL);
        }
        Iterator<Map.Entry<String, Set<String>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            Set<String> val = entry.getValue();
            val.retainAll(ticketIds);
            entry.setValue(val);
        }
        return map;
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        if (MapUtils.isEmpty(invocation.getLastResult())) {
            throw RTBException.build(ServiceErrEnum.STRATEGY_RESULT_MAP_IS_NULL);
        }
        if (CollectionUtils.isEmpty(getLastResultValues(invocation.getLastResult()))) {
            throw RTBException.build(ServiceErrEnum.STRATEGY_RESULT_MAP_IS_NULL);
        }
    }

    /**
     * 获取上一个策略过滤后剩余的票id信息
     *
     * @param lastResult 上一个策略过滤的结果
     * @return 返回剩余的票id
     */
    protected Set<String> getLastResultValues(Map<String, Set<String>> lastResult) {
        // Collects every value set into a new set, so callers may remove ids from it without
        // touching the map.
        Collection<Set<String>> vals = lastResult.values();
        Set<String> sets = Sets.newHashSet();
        for (Set<String> s : vals) {
            sets.addAll(s);
        }
        return sets;
    }
}
