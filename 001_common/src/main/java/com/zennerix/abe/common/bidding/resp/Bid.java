/*
 * Holds one bid of a bidding response as a serializable data object. Lombok @Data generates its
 * accessors, equals, hashCode and toString. The bid nests lists of impression and click monitors
 * and a single WinNotice.
 */
package com.zennerix.abe.common.bidding.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Bid implements Serializable{

    private String id;
    private String create_id;
    private String imp_id;
    /**
     * Integer fields are boxed, so an unset value stays null rather than zero.
     */
    private Integer price;
    private List<String> cat;
    private Integer type;
    private Integer f_type;
    private Integer c_type;
    private String bundle;
    private String apk_name;
    private String a_domain;
    private String deal_id;
    private Integer w;
    private Integer h;
    private String cid;
    private String source_url;
    private String deep_link_url;
    private List<ImpMonitor> imp_monitors;
    private String click_through_url;
    private List<ClickMonitor> click_monitors;
    private WinNotice win_notice;
    private Native a_native;
    private String ext;
}
