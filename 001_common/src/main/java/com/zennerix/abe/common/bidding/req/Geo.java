/*
 * Location nested in Device: longitude, latitude and a numeric geo_type.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 地理位置
 */
@Data
public class Geo implements Serializable {
    private Double lon;
    private Double lat;
    private Integer geo_type;
}
