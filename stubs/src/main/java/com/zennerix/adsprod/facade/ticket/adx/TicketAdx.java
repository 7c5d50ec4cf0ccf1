package com.zennerix.adsprod.facade.ticket.adx;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketAdx implements Serializable {
    private Integer clickMaximum;
    private Integer showMaximum;
    /** 1 as fast as possible, 2 uniform over the timeline. */
    private short speed;
}
