/*
 * Parses a timeline rule's value into hour ranges, one Entry per comma-separated range, each with
 * value 0.
 */
package com.zennerix.abe.common.model.so;

import com.zennerix.adsprod.facade.rules.Rule;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang.StringUtils;

/**
 * 时段定向规则，ruleValue格式：开始小时-结束小时(不含)，多段以逗号分隔，例：9-12,14-18
 */
public class TicketTimelineRuleSo extends Rule {

    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        for (String range : StringUtils.split(StringUtils.defaultString(getRuleValue()), ',')) {
            String[] hours = StringUtils.split(range.trim(), '-');
            // Example: "9-12,14-18" gives (9,12,0) and (14,18,0); a null or empty value gives no
            // entries, while a range without a dash or with a non-number throws.
            entries.add(new Entry(Integer.parseInt(hours[0].trim()), Integer.parseInt(hours[1].trim()), 0L));
        }
        return entries;
    }

    /**
     * 一个时段：[startHour, endHour)
     */
    @Getter
    @AllArgsConstructor
    public static class Entry {
        /**
         * CacheHandlerChainTest finds a ticket with 9-12,14-18 under TIME-9 and TIME-17 but not
         * under TIME-12 or TIME-18.
         */
        private final int startHour;
        private final int endHour;
        private final long value;
    }
}
