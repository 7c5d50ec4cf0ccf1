/*
 * User section of a bid request; the bidder tests set only the id.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 用户信息
 */
@Data
public class User implements Serializable {
    private String id;
    private Integer gender;
    private Integer yob;
    private String keywords;
}
