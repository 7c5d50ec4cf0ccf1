/*
 * Binds the crowdPack switch from the "strategy.enable" prefix; it stays null when unset.
 */
package com.zennerix.abe.common;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * abe策略配置
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "strategy.enable")
public class StrategyProperties {

    private Boolean crowdPack;
}
