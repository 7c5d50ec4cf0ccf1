package com.zennerix.abe.common.filter;

/**
 * 〈普通请求的候选集过滤器〉
 *
 */
public interface NormalFilter extends Filter{
}
