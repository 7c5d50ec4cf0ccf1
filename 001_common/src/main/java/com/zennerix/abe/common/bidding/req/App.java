/*
 * Serializable app section of a bid request; Lombok supplies accessors, equals, hashCode and
 * toString.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 应用信息
 */
@Data
public class App implements Serializable {
    private String id;
    private String name;
    private String bundle;
    private String cat;
}
