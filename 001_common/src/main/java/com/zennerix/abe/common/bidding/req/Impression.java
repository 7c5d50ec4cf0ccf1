/*
 * One slot of a bid request; in DefaultBidderTest the bid answers with this id as imp_id and
 * echoes this ext string unchanged.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 竞价展示位
 */
@Data
public class Impression implements Serializable {
    private String id;
    private String tag_id;
    /**
     * @see com.zennerix.abe.common.constant.ImpressionTypeEnum
     */
    private Integer type;
    private Integer bid_floor;
    private String ext;
}
