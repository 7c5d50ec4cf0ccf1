/*
 * Binds settings under the "abe" prefix: a cache hold duration and its time unit (default 15
 * seconds), which the caching configuration passes to its loading-cache fetcher, plus a uniform
 * speed scale defaulting to 0.8.
 */
package com.zennerix.abe.common;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 自定义配置信息
 *
 */
@ConfigurationProperties(prefix = "abe")
public class AbeProperties {

    /**缓存保持时间*/
    private Integer duration = 15;
    /**缓存保持时间单位*/
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    private Double uniformSpeedScale = 0.8D;

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        if(StringUtils.isNotEmpty(timeUnit)) {
            // A null or empty value keeps the current unit; otherwise the text is upper-cased
            // first, so "minutes" gives MINUTES, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            this.timeUnit = TimeUnit.valueOf(timeUnit.toUpperCase());
        }
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Double getUniformSpeedScale() {
        return uniformSpeedScale;
    }

    public void setUniformSpeedScale(Double uniformSpeedScale) {
        this.uniformSpeedScale = uniformSpeedScale;
    }
}
