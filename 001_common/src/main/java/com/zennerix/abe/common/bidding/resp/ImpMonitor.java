/*
 * Serializable pair of an impression monitor URL and its parameter string.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class ImpMonitor implements Serializable{

    private String imp_monitor_url;
    private String imp_monitor_param;
}
