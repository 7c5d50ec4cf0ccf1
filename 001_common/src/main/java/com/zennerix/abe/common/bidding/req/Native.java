package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * native原生广告展示位
 * native广告，是针对buyer对于广告展示形式的需求
 */
@Data
public class Native implements Serializable {
    /**
     * 展示位数目，支持1-n个资源位
     */
    private Integer plcmtcnt;

    /**
     * 图文广告图片数目，支持1-n个图片
     */
    private Integer img_num;

    /**
     * 原生广告商支持的广告类型，ADX定义的广告位类型
     */
    private Set<Integer> bc_type;

    /**
     * 原生广告支持的asset列表
     */
    private List<Asset> assets;
}
