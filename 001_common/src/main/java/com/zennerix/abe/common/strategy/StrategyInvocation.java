/*
 * Mutable state passed along a strategy chain: the bid request, the surviving candidate id sets,
 * and a tag-to-position map.
 */
package com.zennerix.abe.common.strategy;

import com.zennerix.abe.common.bidding.BidRequest;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class StrategyInvocation {

    private BidRequest request;
    private Map<String, Set<String>> lastResult;
    private Map<String, String> tagToPositionMap;
}
