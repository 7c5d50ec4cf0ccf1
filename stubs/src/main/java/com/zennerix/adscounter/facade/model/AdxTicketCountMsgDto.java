package com.zennerix.adscounter.facade.model;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the maker's adscounter facade (not available here): one counting message.
 */
@Data
public class AdxTicketCountMsgDto implements Serializable {
    private Integer mt;
    private String bidid;
    private Long adid;
    private String tagid;
    private String createid;
    private String ip;
    private String os;
    private String ua;
    private String imei;
    private String idfa;
    private String nettype;
    private String devm;
    private Long time;
    private String uid;
    private String gender;
    private String yob;
    private String ulab;
    private String lon;
    private String lat;
    private String gtype;
    private String appid;
    private String appname;
    private String appbun;
    private String appcat;
    private Integer price;
    private String asseturl;
}
