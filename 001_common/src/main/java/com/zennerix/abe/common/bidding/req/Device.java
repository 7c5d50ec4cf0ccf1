/*
 * Device section of a bid request, with identifiers both plain and as md5 strings and a nested
 * Geo; the bidder tests fill only ip and os.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 设备信息
 */
@Data
public class Device implements Serializable {
    private String ua;
    private String ip;
    private String os;
    private Integer connection_type;
    private Integer device_type;
    private String imei;
    private String imei_md5;
    private String idfa;
    private String idfa_md5;
    private Geo geo;
}
