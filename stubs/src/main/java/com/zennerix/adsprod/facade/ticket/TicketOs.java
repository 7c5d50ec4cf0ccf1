package com.zennerix.adsprod.facade.ticket;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketOs implements Serializable {
    /** 1 Android, 2 iOS, other values OTHER. */
    private Byte supportOs;
}
