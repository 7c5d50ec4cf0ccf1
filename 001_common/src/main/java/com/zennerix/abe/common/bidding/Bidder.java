/*
 * Single-method contract that turns a bid request, its headers and named response extensions into
 * a bid response.
 */
package com.zennerix.abe.common.bidding;

import java.util.Map;

/**
 * 竞价服务实现接口，定义了具体怎么进行竞价，成功失败应该返回什么
 *
 */
public interface Bidder {

    BidResponse bidding(BidRequest bidRequest, Map<String, String> headers, Map<String, BidResponseExt> bidResponseExts);
}
