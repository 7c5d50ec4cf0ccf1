/*
 * Keeps the context's crowd-package id set in step with ADX tickets, adding a ticket when it gains
 * a crowd package rule and removing it when it loses one.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 人群id缓存
 * strategy package
 */
@Component
public class CrowdPackHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(CrowdPackHandler.class);

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {

        Byte type = now.getType();
        if (! isAdxTicket(type)) {
            return;
        }

        String tid = String.valueOf(now.getId());
        Rule crowRuleNow = now.getCrowdPackage();

        if (Objects.isNull(old)) {
            if (! Objects.isNull(crowRuleNow)) {
                context.getCrowdPackTicketIds().add(tid);
            }
        } else {
            Rule crowRuleOld = old.getCrowdPackage();

            // Status is not checked here. When both rules are present, or both are absent, the set
            // is left unchanged.
            if (Objects.isNull(crowRuleOld)) {
                if (! Objects.isNull(crowRuleNow)) {
                    context.getCrowdPackTicketIds().add(tid);
                }
            } else if (Objects.isNull(crowRuleNow)) {
                context.getCrowdPackTicketIds().remove(tid);
            }
        }
    }
}
