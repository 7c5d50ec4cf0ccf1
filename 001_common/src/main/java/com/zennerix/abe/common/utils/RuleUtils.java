/*
 * Turns a timeline targeting rule into hour ranges, and checks whether little of today's targeted
 * time remains. getTimeline copies the rule's fields into a TicketTimelineRuleSo and returns its
 * entries. It falls back to one 0–24 entry when the rule is null or yields no entries.
 * isLessThanTwoSection sums, over those entries, the minutes still ahead in the day from the
 * current 10-minute chunk. It returns true at 20 minutes or less.
 */
package com.zennerix.abe.common.utils;

import com.zennerix.abe.common.model.so.TicketTimelineRuleSo;
import com.zennerix.adsprod.facade.rules.Rule;

import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RuleUtils {
    private static final Logger log = LoggerFactory.getLogger(RuleUtils.class);

    public static List<TicketTimelineRuleSo.Entry> getTimeline(Rule timelineRule){
        //如果时间定向没有，则默认全时间段，不定向
        if(Objects.isNull(timelineRule)){
            if (log.isDebugEnabled()) {
                log.debug("ticket timeline rule is null");
            }
            // A missing rule counts as the whole day, 0 to 24, so the ticket is not time-limited.
            TicketTimelineRuleSo.Entry entry = new TicketTimelineRuleSo.Entry(0, 24, 0L);
            return Lists.newArrayList(entry);
        }
        TicketTimelineRuleSo so = new TicketTimelineRuleSo();
        so.setId(timelineRule.getId());
        so.setTarget(timelineRule.getTarget());
        so.setTargetId(timelineRule.getTargetId());
        so.setRuleType(timelineRule.getRuleType());
        so.setRuleValue(timelineRule.getRuleValue());
        List<TicketTimelineRuleSo.Entry> entryList = so.getEntries();
        //如果entry为空，则默认全时间段，不定向
        if(CollectionUtils.isEmpty(entryList)){
            if (log.isDebugEnabled()) {
                log.debug("ticket timeline rule empty entry");
            }
            TicketTimelineRuleSo.Entry entry = new TicketTimelineRuleSo.Entry(0, 24, 0L);
            return Lists.newArrayList(entry);
        }
        return entryList;
    }

    public static boolean isLessThanTwoSection(Rule timeRule){
        // Uses the system default time zone.
        LocalTime time = LocalTime.now();
        int timeChunk = 10;
        int hour = time.getHour();
        int minute = time.getMinute();
        int totalMinute = 0;
        List<TicketTimelineRuleSo.Entry> entryList = getTimeline(timeRule);
        for(TicketTimelineRuleSo.Entry entry : entryList){
            for(int t = entry.getStartHour(); t < entry.getEndHour(); t++){
                // Hours already past are ignored. Overlapping entries are counted once per entry.
                if(t >= hour) {
                    if(t == hour){
                        // The current hour counts from the start of its 10-minute chunk. At 14:37
                        // that gives 60 - 30 = 30 minutes, so entry 14–16 totals 30 + 60 = 90 and
                        // returns false. At 14:45 with entry 14–15, the total is 60 - 40 = 20,
                        // which returns true.
                        totalMinute = totalMinute + (60 - Math.floorDiv(minute,timeChunk)* timeChunk);
                    }else{
                        totalMinute = totalMinute + 60;
                    }
                }
            }
        }
        if(totalMinute <= 20){
            return true;
        }else{
            return false;
        }
    }

}
