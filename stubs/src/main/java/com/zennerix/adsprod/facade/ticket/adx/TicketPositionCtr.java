package com.zennerix.adsprod.facade.ticket.adx;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketPositionCtr implements Serializable {
    private String position;
    private List<TicketCreativeCtr> ticketCreativeCtrs;
}
