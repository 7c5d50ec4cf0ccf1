package com.zennerix.adsprod.facade.media;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
@Data
public class PositionOfRules implements Serializable {
    private String id;
    private PositionAdx positionAdx;
}
