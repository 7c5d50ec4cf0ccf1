/*
 * One native asset in a bid answer: an id, a numeric type, and optional text and image parts.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 原生广告素材
 */
@Data
public class Asset implements Serializable {
    private String id;
    private Integer type;
    private Text text;
    private Image img;
}
