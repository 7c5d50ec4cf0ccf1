/*
 * One filtering step that reads and narrows a StrategyInvocation.
 */
package com.zennerix.abe.common.strategy;

public interface Strategy {

    public void filter(StrategyInvocation invocation);
}
