/*
 * Text part of a native asset, held as one string.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class Text implements Serializable {
    private String text;
}
