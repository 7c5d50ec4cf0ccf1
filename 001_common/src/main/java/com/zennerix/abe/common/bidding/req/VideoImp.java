/*
 * Video placement requirements for an impression: mime types, display, duration bounds, size and
 * whether that size is mandatory, plus an ext string. Lombok generates the accessors of this
 * serializable bean.
 */
package com.zennerix.abe.common.bidding.req;

import lombok.Data;

import java.io.Serializable;
import java.util.Set;

/**
 * Video扩展使用
 */
@Data
public class VideoImp implements Serializable {
    /**
     * 支持的展现位mime类型
     */
    private Set<Integer> mimes;
    private Integer display;
    /**
     * 展现位支持的广告最小时长，单位秒
     */
    private Integer min_duration;
    /**
     * 展现位支持的广告最大时长，单位秒
     */
    private Integer max_duration;

    /**
     * 展现位支持的广告的长，单位像素
     */
    private Integer w;

    /**
     * 展现位支持的广告的高，单位像素
     */
    private Integer h;

    /**
     * 是不是要求必须是这里指定的尺寸；当为true时，w h必传；当为false时，h w可选
     */
    private Boolean is_limit_size;

    /**
     * 扩展配置
     */
    private String ext;
}
