package com.zennerix.adsprod.facade.ticket.adx;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class TicketAdxCreative implements Serializable {
    private BigInteger creativeId;
    private BigInteger adTicketId;
    private String positionId;
    private Short positionType;
    /** 4 active (test traffic). */
    private Integer status;
    private String showUrl;
    private String clickUrl;
    private String creativeTitle;
    private List<String> creativeContentList;
    private String creativeIcon;
    private List<String> creativePictures;
}
