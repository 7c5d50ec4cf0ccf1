/*
 * Bids of one seat; the bidder tests read its first bid.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SeatBid implements Serializable {
    private List<Bid> bid;
}
