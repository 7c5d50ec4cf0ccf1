/*
 * Keeps only adx candidates whose OS targeting matches the request device. Ids are looked up in
 * the cached OS strategy map under a key built from the device OS, plus those stored under the key
 * "all", and the candidate map is intersected with that set. A missing device raises
 * DEVICE_IS_NULL. A blank OS matches ids that target any of the three known OS keys.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * adx设备操作系统策略
 **/
@Component
public class AdxOsStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxOsStrategy.class);

    /**
     * Raw OS names fed to the OS key generator when the request carries no OS.
     */
    public static class Os {
        public static final String IOS = "IOS";
        public static final String ANDROID = "ANDROID";
        public static final String OTHER = "OTHER";
    }

    protected AdxOsStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);

        BidRequest bidRequest = invocation.getRequest();
        Set<String> ticketIds = null;

        Device device = bidRequest.getDevice();
        if (Objects.isNull(device)) {
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }
        String os = device.getOs();
        if (StringUtils.isNotBlank(os)) {
            ticketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os));
        } else {
            ticketIds = getAll();
        }
        // A null lookup is replaced by a fresh set, so the "all" ids can still be added.
        if (CollectionUtils.isEmpty(ticketIds)) {
            ticketIds = Sets.newHashSet();
        }

        // Ids under "all" pass for every OS; if both lookups are empty, mixed throws and the chain
        // stops.
        Set<String> tids = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.OS, "all");
        if (!CollectionUtils.isEmpty(tids)) {
            ticketIds.addAll(tids);
        }

        invocation.setLastResult(mixed(invocation.getLastResult(), ticketIds));
        if (log.isDebugEnabled()) {
            log.debug("adx os strategy ={}", invocation.getLastResult().toString());
        }
    }

    /**
     * 流量无os标的时，查找全部定向操作系统的广告设备
     */
    private Set<String> getAll() {
        // Merges the IOS, ANDROID and OTHER lookups into a new set, skipping any that are null or
        // empty, so the result may be an empty set.
        Set<String> ticketIds = Sets.newHashSet();
        Set<String> ios = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(Os.IOS));
        Set<String> android = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(Os.ANDROID));
        Set<String> other = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(Os.OTHER));
        if (!CollectionUtils.isEmpty(ios)) {
            ticketIds.addAll(ios);
        }
        if (!CollectionUtils.isEmpty(android)){
            ticketIds.addAll(android);
        }
        if (!CollectionUtils.isEmpty(other)){
            ticketIds.addAll(other);
        }

        return ticketIds;
    }
}
