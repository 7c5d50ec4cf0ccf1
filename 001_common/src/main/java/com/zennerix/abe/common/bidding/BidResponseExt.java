/*
 * Records which ticket, creative and position produced a bid; DefaultBidderTest finds it in the
 * bidder's ext map under the creative id.
 */
package com.zennerix.abe.common.bidding;

import java.io.Serializable;
import java.math.BigInteger;

import lombok.Data;

/**
 * 竞价结果回传信息，用于打点
 */
@Data
public class BidResponseExt implements Serializable {

    private BigInteger adTicketId;

    private BigInteger creativeId;

    private String positionId;
}
