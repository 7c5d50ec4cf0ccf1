/*
 * Narrows candidate tickets by the region of the requesting device's IP address, using the ADX
 * REGION cached map. The IP is resolved to a six-character region code, and province and city
 * codes are derived from it. Tickets cached under the exact code, the province code, the city code
 * and the "all" key are unioned. That union is passed, with the previous result, to the inherited
 * mixed step. The request must carry a device with a non-blank IP, or the stage throws.
 */
package com.zennerix.abe.common.strategy.impl.adx;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.ip.IpService;
import com.zennerix.abe.common.strategy.AbstractStrategy;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.warcar.ip.IP;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Adx渠道：地域定向-通过请求的IP地址过滤广告标签id
 */
@Component
public class AdxRegionStrategy extends AbstractStrategy {

    private static final Logger log = LoggerFactory.getLogger(AdxRegionStrategy.class);

    @Resource
    private IpService ipService;

    protected AdxRegionStrategy(AbeCaching abeCaching) {
        super(abeCaching);
    }

    @Override
    public void filter(StrategyInvocation invocation) {
        // Runs the shared base filtering before this stage applies its own region step.
        super.filter(invocation);
        BidRequest request = invocation.getRequest();
        Device device = request.getDevice();
        if (Objects.isNull(device)){
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }
        String ipStr = request.getDevice().getIp();
        // A blank IP cannot be resolved to a region, so the request fails here rather than
        // matching every region.
        if (StringUtils.isBlank(ipStr)) {
            throw RTBException.build(ServiceErrEnum.IP_IS_NULL);
        }
        IP ip = ipService.analyze(ipStr);
        String defaultRegionCode = "000000"; //默认不限定区域
        // When the IP service gives no region code, the "000000" fallback is used; its derived
        // province and city codes are also "000000".
        String regionCode = StringUtils.defaultIfEmpty(ip.getRegioncode(), defaultRegionCode);
        String provinceCode = getCodeForProvince(regionCode);
        String cityCode = getCodeForCity(regionCode);
        // Four lookups cover tickets aimed at this exact region, at its province, at its city, and
        // tickets with no region limit under "all".
        Set<String> ticketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.REGION,
                CacheMapKeyGenerator.RegionKey.generate(regionCode));
        Set<String> provinceTicketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.REGION,
                CacheMapKeyGenerator.RegionKey.generate(provinceCode));
        Set<String> cityTicketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.REGION,
                CacheMapKeyGenerator.RegionKey.generate(cityCode));
        Set<String> allTicketIds = abeCaching.getContext().getTicketCollections(CacheContext.AdxMapName.Strategy.REGION,
                CacheMapKeyGenerator.RegionKey.generate("all"));
        // The exact-region set may be absent, so a new set is started to collect the other three.
        if (CollectionUtils.isEmpty(ticketIds)) {
            ticketIds = Sets.newHashSet();
        }
        if (!CollectionUtils.isEmpty(provinceTicketIds)) {
            ticketIds.addAll(provinceTicketIds);
        }
        if (!CollectionUtils.isEmpty(cityTicketIds)) {
            ticketIds.addAll(cityTicketIds);
        }
        if (!CollectionUtils.isEmpty(allTicketIds)) {
            ticketIds.addAll(allTicketIds);
        }
        // The previous result is combined with the union of all four sets, not with any single
        // level.
        invocation.setLastResult(mixed(invocation.getLastResult(), ticketIds));
        if (log.isDebugEnabled()) {
            log.debug("adx region strategy ={}", invocation.getLastResult().toString());
        }
    }

    /**
     * Keeps the first two characters and pads with zeros to six, e.g. "123456" becomes "120000"; a
     * shorter code such as "1" becomes "100000".
     */
    protected String getCodeForProvince(String regionCode) {
        return StringUtils.rightPad(StringUtils.left(regionCode, 2), 6, "0");
    }

    /**
     * Keeps the first four characters and pads with zeros to six, e.g. "123456" becomes "123400".
     */
    protected String getCodeForCity(String regionCode) {
        return StringUtils.rightPad(StringUtils.left(regionCode, 4), 6, "0");

    }
}
