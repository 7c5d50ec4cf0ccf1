package com.zennerix.abe.common.filter.ticket;

/**
 * 〈用户访问流量池次数过滤器〉
 *
 */
public class UserTimesLimitFilter {
}
