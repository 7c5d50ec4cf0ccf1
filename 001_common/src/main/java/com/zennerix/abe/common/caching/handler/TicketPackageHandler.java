/*
 * Stores, for available ADX tickets, the set of IDs listed in the ticket's package rule, in the
 * ADX PACKAGE map keyed by the ticket ID as a string. Unlike the other handlers it works on the
 * map directly: any old entry is removed, then a new one is put only when the rule parses to a
 * non-empty set. Normal tickets are not touched.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>Title:TicketPackageHandler</p>
 * <p>Description: 打包定向处理</p>
 */
@Component
public class TicketPackageHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(TicketPackageHandler.class);

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {

        Byte type = now.getType();
        if (isAdxTicket(type)) {

            // The key is the decimal string of the ID, so readers of this map must build their
            // lookup key the same way.
            String ticketId = String.valueOf(now.getId());
            // 只处理Adx定向的ticket
            if (old != null) {
                // 因为是打包下是一个非常简单的key,value，首先处理旧数据
                context.chooseAdxMap(CacheContext.AdxMapName.Strategy.PACKAGE).remove(ticketId);
            }

            if (now.isAvailableForStatus()) {
                // 如果是处于投放状态的定向，需要新增打包信息
                Rule ticketPackage = now.getTicketPackage();
                if (ticketPackage != null) {
                    Set<String> result = getTicketPackageByRule(ticketPackage);
                    if (!CollectionUtils.isEmpty(result)) {
                        context.chooseAdxMap(CacheContext.AdxMapName.Strategy.PACKAGE).put(ticketId, result);
                    }
                }
            }

        }
    }

    // 规则中存储的id格式为: acid1,acid2,acid3
    private Set<String> getTicketPackageByRule(Rule ticketPackage) {
        String val = ticketPackage.getRuleValue();
        if (StringUtils.isEmpty(val)) {
            return null;
        }
        // Example: "a,b,a" gives {a, b}, while "," splits into an empty array and yields null, so
        // no entry is stored.
        String[] array = val.split(",");
        if (!ArrayUtils.isEmpty(array)) {
            return Sets.newHashSet(array);
        }
        return null;
    }

}
