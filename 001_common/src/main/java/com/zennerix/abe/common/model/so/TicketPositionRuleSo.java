/*
 * Views a position rule as a set of position ids taken from its comma-separated value, and as a
 * black list when the rule type is 2, a white list otherwise. The copy constructor copies an
 * existing Rule's bean properties, so any rule can be read this way.
 */
package com.zennerix.abe.common.model.so;

import com.zennerix.adsprod.facade.rules.Rule;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * 位置定向规则，ruleValue格式：位置id以逗号分隔，例：p1,p2；ruleType为2时是黑名单，其余为白名单
 */
public class TicketPositionRuleSo extends Rule {

    public static final int BLACK_LIST = 2;

    public TicketPositionRuleSo() {
    }

    public TicketPositionRuleSo(Rule rule) {
        BeanUtils.copyProperties(rule, this);
    }

    public boolean isBlackList() {
        // A null rule type counts as white list, as does any value other than 2.
        return getRuleType() != null && getRuleType() == BLACK_LIST;
    }

    public Set<String> getPositions() {
        // Order is kept and duplicates collapse: "p1,p2,p1" gives [p1, p2]; a null value gives an
        // empty set.
        Set<String> positions = new LinkedHashSet<>();
        for (String position : StringUtils.split(StringUtils.defaultString(getRuleValue()), ',')) {
            if (StringUtils.isNotBlank(position)) {
                positions.add(position.trim());
            }
        }
        return positions;
    }
}
