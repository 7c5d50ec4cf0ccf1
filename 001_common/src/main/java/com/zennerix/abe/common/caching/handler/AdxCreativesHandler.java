/*
 * Keeps AdxCreativeStore in step with ADX tickets (types 5 and 6) by passing it the old and new
 * creative lists of each update.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.utils.AdxCreativeStore;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ADX券（包含launch and popup）创意缓存
 * 更新时替换老创意
 */
@Component
public class AdxCreativesHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(AdxCreativesHandler.class);

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {
        Byte type = now.getType();
        // isAdxTicket's boolean is boxed to the cached Boolean.FALSE, so this identity test acts
        // as a plain negation.
        if (Boolean.FALSE == isAdxTicket(type)) {
            return;
        }

        //券当前可用且存在老券时，先移除老创意
        if (now.isAvailableForStatus() && null != old) {
            // When both conditions hold and the ids match, setCreative is called twice: first with
            // (old, null) here, then with (old, now) at the end.
            AdxCreativeStore.setCreative(old.getTicketAdxCreatives(), null);
        }

        // 老券为空
        if (null == old) {
            AdxCreativeStore.setCreative(null, now.getTicketAdxCreatives());
            return;
        }

        //strategy err
        if (!old.getId().equals(now.getId())){
            return;
        }

        //更新缓存
        AdxCreativeStore.setCreative(old.getTicketAdxCreatives(), now.getTicketAdxCreatives());
    }
}
