/*
 * Binds the configuration under getui.dmp; alongside the url, auth and credential settings it has
 * a flow path where the clip settings have a task path and a project id.
 */
package com.zennerix.abe.common;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 个推dmp配置
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "getui.dmp")
public class GeTuiDmpProperties {

    private String baseUrl;
    private String authPath;
    private String flowPath;
    private String accept;
    private String userCode;
    private String authCode;
}
