/*
 * Native body of a bid, made of its list of assets.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Native implements Serializable {
    private List<Asset> assets;
}
