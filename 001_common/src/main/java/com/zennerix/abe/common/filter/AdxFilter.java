package com.zennerix.abe.common.filter;

/**
 * 〈adx 请求的候选集过滤器〉
 *
 */
public interface AdxFilter extends Filter{
}
