/*
 * Declares the creative-sync and bid-tracking operations used by the startup runner, the job and
 * test controllers and the bid receiver.
 */
package com.zennerix.abe.servicelogic.service;

import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;
import com.zennerix.abe.common.bidding.BidResponseExt;

import java.util.Map;

public interface AdxTicketService {

    /**
     * 存放在大数据redis的所有创意
     */
     void synCreativeForBigData();

    /**
     * 获取创意放入redis
     */
    void synCreativeForRedis();

    void dotBidRequest(final BidRequest bidRequest);

    /**
     * Called after bidding with the request, the response and the extension map the bidder
     * received.
     */
    void dotBidResponse(final BidRequest bidRequest, final BidResponse bidResponse, final Map<String, BidResponseExt> extMap);

}
