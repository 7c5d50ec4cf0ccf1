package com.zennerix.adsprod.facade.ticket.adx;

import java.io.Serializable;
import java.math.BigInteger;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketCreativeCtr implements Serializable {
    private BigInteger creativeId;
    private BigInteger ticketId;
    private Double ctr;
}
