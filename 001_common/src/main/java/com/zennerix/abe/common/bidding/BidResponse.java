/*
 * Carries a bid answer: the id of the request it answers, the currency, and the bids grouped by
 * seat.
 */
package com.zennerix.abe.common.bidding;

import com.zennerix.abe.common.bidding.resp.SeatBid;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 竞价响应对象
 */
@Data
public class BidResponse implements Serializable {

    /**
     * 对应请求的id
     */
    private String id;

    /**
     * 结算货币
     */
    private String cur;

    /**
     * Stays null when nothing is bid; DefaultBidderTest counts a response with null seat_bid as no
     * bid.
     */
    private List<SeatBid> seat_bid;
}
