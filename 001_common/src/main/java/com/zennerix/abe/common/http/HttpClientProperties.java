/*
 * Binds the http.client timeouts, in milliseconds, with both defaulting to 1000 when the
 * configuration leaves them out.
 */
package com.zennerix.abe.common.http;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * RestTemplate的超时配置，单位毫秒
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "http.client")
public class HttpClientProperties {

    private Integer connectTimeout = 1000;
    private Integer readTimeout = 1000;
}
