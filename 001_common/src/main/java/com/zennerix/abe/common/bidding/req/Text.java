package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 文字广告
 */
@Data
public class Text implements Serializable {

    /**
     * 文字长度
     */
    private Integer len;
}
