/*
 * Registers the ModelAdapterDispatcher bean, wiring it to the PluginBus taken from the Spring
 * context.
 */
package com.zennerix.abe.common.autoconfigure;

import com.zennerix.abe.common.AbeProperties;
import com.zennerix.abe.common.adapter.ModelAdapterDispatcher;
import com.zennerix.warcar.dpl2.PluginBus;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 接口模型适配器自动装配
 *
 */
@Configuration
public class AdapterAutoConfiguration {

    private final AbeProperties abeProperties;

    public AdapterAutoConfiguration(AbeProperties abeProperties) {
        this.abeProperties = abeProperties;
    }

    /**
     * Spring beans default to singleton scope, so every injection point shares this one dispatcher
     * and its plugin bus.
     */
    @Bean
    public ModelAdapterDispatcher dispatcher(PluginBus pluginBus) {
        return new ModelAdapterDispatcher(pluginBus);
    }

}
