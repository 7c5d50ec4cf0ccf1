/*
 * Recomputes the per-ten-minute click and show caps held in the cache context from each ticket's
 * ADX maximum and its timeline, writing the new values back into the same maps.
 */
package com.zennerix.abe.servicelogic.service.impl;

import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.model.so.TicketTimelineRuleSo;
import com.zennerix.abe.common.utils.RuleUtils;
import com.zennerix.abe.servicelogic.service.ClickAndShowDailyService;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 按排期重新计算每十分钟的点击和展示上限
 */
@Service("clickAndShowDailyService")
public class ClickAndShowDailyServiceImpl implements ClickAndShowDailyService {
    private static final Logger log = LoggerFactory.getLogger(ClickAndShowDailyServiceImpl.class);

    private AbeCaching abeCaching;

    private int CLICK = 1;

    private int SHOW = 2;


    public ClickAndShowDailyServiceImpl(AbeCaching abeCaching) {
        this.abeCaching = abeCaching;
    }

    /**
     * 重置 clickAndShowDailyMap
     */
    @Override
    public void resetClickAndShowDailyMap() {

        // Both maps come from one getContext() call; click caps are updated before show caps.
        CacheContext cacheContext = abeCaching.getContext();

        //reset click
        handleClickAndShow(cacheContext.getCacheClickNum(), CLICK);

        //reset show
        handleClickAndShow(cacheContext.getCacheShowNum(), SHOW);
    }

    /**
     * Updates entries in place through setValue, so the context's own map changes; entries whose
     * ticket is not cached or has no ADX settings keep their old value.
     */
    private void handleClickAndShow(Map<String, Integer> dailyMaxNums, int clickOrShow) {
        Iterator<Map.Entry<String, Integer>> iterator = dailyMaxNums.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            // Tickets are looked up by the TicketOfRules class name, a dollar sign and the map
            // key.
            TicketOfRules ticket = (TicketOfRules) abeCaching.get("com.zennerix.adsprod.facade.ticket.TicketOfRules$" + entry.getKey());
            if (Objects.isNull(ticket)) continue;

            TicketAdx adx = ticket.getTicketAdx();
            if (Objects.isNull(adx)) continue;

            Integer result = calculatePerTenMin(
                    clickOrShow == CLICK ? adx.getClickMaximum() : adx.getShowMaximum(),
                    ticket.getTimeline());

            entry.setValue(result);
        }
    }

    /**
     * Counts scheduled minutes, subtracts 20, splits the rest into ten-minute sections and divides
     * the maximum across them, rounding half up.
     */
    private Integer calculatePerTenMin(Integer maximum, Rule timeRule) {
        int hour = 0;
        int minute = 0;

        int totalMinute = 0;
        List<TicketTimelineRuleSo.Entry> entryList = RuleUtils.getTimeline(timeRule);
        for (TicketTimelineRuleSo.Entry entry : entryList) {
            for (int t = entry.getStartHour(); t < entry.getEndHour(); t++) {
                // hour and minute stay 0, so this skip never fires for non-negative hours; each
                // scheduled hour counts a full 60 minutes, and overlapping ranges count twice.
                if (t < hour) continue;

                if (t == hour) {
                    totalMinute += (60 - Math.floorDiv(minute, 10) * 10);
                } else {
                    totalMinute += 60;
                }

            }
        }

        // Timelines of 20 minutes or less, including an empty one, yield -1.
        if (totalMinute <= 20) return -1;

        // Example: a 9 to 12 timeline gives 180 minutes and (180 - 20) / 10 = 16 sections, so a
        // maximum of 1000 becomes round(62.5) = 63. The division is integer, so ceil only sees the
        // truncated value.
        int sectionNum = (int) Math.ceil((totalMinute - 20) / 10);

        int result = (int) Math.round((double) maximum / sectionNum);

        return result;
    }
}
