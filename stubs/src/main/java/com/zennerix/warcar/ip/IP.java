package com.zennerix.warcar.ip;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the maker's warcar ip library (not available here): an address and its 6-digit
 * region code (null when unknown).
 */
@Data
@AllArgsConstructor
public class IP {
    private String ip;
    private String regioncode;
}
