/*
 * Image requirements for an impression: type, width and height, the w_min and h_min fields, and
 * accepted mime types, carried as a Lombok data bean.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Set;

/**
 * 图片请求
 */
@Data
public class Image implements Serializable {
    /**
     * ADX定义的图片类型
     */
    private Integer type;

    /**
     * 图片宽度
     */
    private Integer w;

    private Integer w_min;

    /**
     * 图片高度
     */
    private Integer h;

    private Integer h_min;

    /**
     * 广告物料支持的Mime类型
     */
    private Set<Integer> mimes;
}
