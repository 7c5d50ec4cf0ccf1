/*
 * Narrows the invocation's candidate tickets to those targeting the request device's operating
 * system. The OS string is folded into one of three buckets by CacheMapKeyGenerator.OSKey. Tickets
 * for that bucket are read from the OS strategy map of the cache context. When the OS is blank,
 * the union of all three buckets is used instead. The chosen set is merged into the last result
 * through mixed().
 */
package com.zennerix.abe.common.strategy.impl.ticket;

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

@Component
public class UserOsStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(UserOsStrategy.class);

    protected UserOsStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    private final Byte OTHER = 5;


    @Override
    public void filter(StrategyInvocation invocation) {
        super.filter(invocation);
        BidRequest bidRequest = invocation.getRequest();
        Set<String> ticketIds = null;
        Device device = bidRequest.getDevice();

        // A request without a device is rejected with an exception instead of being passed
        // through.
        if(Objects.isNull(device)){
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }

        String os = device.getOs();
        //如果os为空，则不过滤定向ticket
        if(StringUtils.isNotBlank(os)){
            // The OS name is matched case-insensitively: "ios" and "Android" map to their buckets,
            // and any other value, such as "Windows", falls into OTHER.
            ticketIds = abeCaching.getContext().getTicketCollections(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os));
        }else{
            // With no OS to match, the union of every bucket is used, so no ticket in those
            // buckets is dropped by this step.
            ticketIds = getAll();
        }
        invocation.setLastResult(mixed(invocation.getLastResult(), ticketIds));
        if (log.isDebugEnabled())
            log.debug("normal os strategy ={}", invocation.getLastResult().toString());
    }

    /**
     * Builds a fresh set from the IOS, ANDROID and OTHER buckets. A lookup that returns null or
     * empty is skipped, because Spring's CollectionUtils.isEmpty treats null as empty.
     */
    private Set<String> getAll(){
        Set<String> ticketIds = Sets.newHashSet();
        Set<String> ios = abeCaching.getContext().getTicketCollections(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate("IOS"));
        Set<String> android = abeCaching.getContext().getTicketCollections(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate("ANDROID"));
        Set<String> other = abeCaching.getContext().getTicketCollections(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate("OTHER"));
        if(!CollectionUtils.isEmpty(ios)){
            ticketIds.addAll(ios);
        }
        if(!CollectionUtils.isEmpty(android)){
            ticketIds.addAll(android);
        }
        if(!CollectionUtils.isEmpty(other)){
            ticketIds.addAll(other);
        }
        return ticketIds;
    }
}
