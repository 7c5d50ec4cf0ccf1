/*
 * Tracks which normal tickets (type 1) list the OTHER app, adding or removing the ticket id in the
 * context's appCache as availability and app lists change.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class AppHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(AppHandler.class);
    private final int OTHER = 5;

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {
        Byte type = now.getType();
        if (!isNormalTicket(type)) {
            return;
        }

        String ticketId = now.getId().toString();
        // An unavailable ticket is always dropped from appCache, whatever its apps.
        if (!now.isAvailableForStatus()) {
            context.delAppCache(ticketId);
            return;
        }

        // A null or unavailable old ticket, or a null or empty app list, counts as not containing OTHER.
        boolean isOtherOld = false;
        if (old != null && old.isAvailableForStatus()) {
            List<Integer> oldApps = old.getApps();
            if (!CollectionUtils.isEmpty(oldApps)) {
                // Each Integer is unboxed, so a null entry throws NullPointerException, which the
                // base handler logs before moving on.
                for (int app : oldApps) {
                    if (app == OTHER) {
                        isOtherOld = true;
                        break;
                    }
                }
            }
        }

        List<Integer> nowApps = now.getApps();
        boolean isOtherNew = false;
        if (!CollectionUtils.isEmpty(nowApps)) {
            for (int app : nowApps) {
                if (app == OTHER) {
                    isOtherNew = true;
                    break;
                }
            }
        }

        // Only a change in OTHER membership touches the cache: old [1, 5] to now [1] removes the
        // id, old [1] to now [1, 5] adds it, and equal membership on both sides leaves appCache as
        // it is.
        if (!isOtherOld) {
            if (isOtherNew) {
                context.setAppCache(ticketId);
            }
        } else {
            if (!isOtherNew) {
                context.delAppCache(ticketId);
            }
        }
    }
}
