/*
 * Reads a region rule's comma-separated value as a list of trimmed region codes, skipping blanks.
 */
package com.zennerix.abe.common.model.so;

import com.zennerix.adsprod.facade.rules.Rule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 地域定向规则，ruleValue格式：6位地域码以逗号分隔，例：330100,110000
 */
public class TicketRegionRuleSo extends Rule {

    public List<String> getEntries() {
        // Order and duplicates are kept: "330100, 110000" gives [330100, 110000], and a null or
        // empty value gives an empty list.
        List<String> entries = new ArrayList<>();
        for (String code : StringUtils.split(StringUtils.defaultString(getRuleValue()), ',')) {
            if (StringUtils.isNotBlank(code)) {
                entries.add(code.trim());
            }
        }
        return entries;
    }
}
