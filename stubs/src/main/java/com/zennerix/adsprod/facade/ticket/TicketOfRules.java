package com.zennerix.adsprod.facade.ticket;

import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.tag.Tag;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdxCreative;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketOfRules implements Serializable {
    private BigInteger id;
    /** 1 normal ticket, 5 and 6 ADX tickets. */
    private Byte type;
    /** 1 delivering. */
    private Byte status;
    private Integer pauseReason;
    private Integer price;
    private Integer budgetDaily;
    private String url;
    private List<Integer> apps;
    private List<TicketOs> oss;
    private List<Tag> tags;
    private Rule position;
    private Rule region;
    private Rule timeline;
    private Rule ticketPackage;
    private Rule crowdPackage;
    private TicketAdx ticketAdx;
    private List<TicketAdxCreative> ticketAdxCreatives;

    public boolean isAvailableForStatus() {
        return status != null && status == 1;
    }
}
