package com.zennerix.adsprod.facade.rules;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class Rule implements Serializable {
    private Long id;
    private Integer target;
    private Long targetId;
    private Integer ruleType;
    private String ruleValue;
}
