/*
 * Binds the configuration under getui.clip to seven string settings; Lombok generates the
 * accessors and Spring Boot fills them once the class is registered for properties binding.
 */
package com.zennerix.abe.common;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 个推clip配置
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "getui.clip")
public class GeTuiClipProperties {

    private String baseUrl;
    private String authPath;
    private String taskPath;
    private String accept;
    private String projectId;
    private String userCode;
    private String authCode;
}
