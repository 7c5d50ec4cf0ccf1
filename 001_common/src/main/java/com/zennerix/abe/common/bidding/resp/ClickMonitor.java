/*
 * Serializable pair of a click monitor URL and its parameter string, with Lombok-generated
 * accessors.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class ClickMonitor implements Serializable{

    private String click_monitor_url;
    private String click_monitor_param;
}
