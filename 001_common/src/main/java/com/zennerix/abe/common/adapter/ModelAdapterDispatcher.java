/*
 * Resolves a ModelAdapter by name through the plugin bus, returning the ModelAdapter service of
 * the plugin found under that name.
 */
package com.zennerix.abe.common.adapter;

import com.zennerix.warcar.dpl2.PluginBus;
import com.zennerix.warcar.dpl2.plugin.Plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口模型适配器调度器
 *
 */
public class ModelAdapterDispatcher {

    private static final Logger log = LoggerFactory.getLogger(ModelAdapterDispatcher.class);

    private final PluginBus pluginBus;

    public ModelAdapterDispatcher(PluginBus pluginBus) {
        this.pluginBus = pluginBus;
    }

    public ModelAdapter getAdapter(String name) {
        Plugin plugin = pluginBus.lookup(name);
        if (null == plugin) {
            log.warn("Not found model adapter for name: {}", name);
            // An unknown name is logged as a warning and yields null rather than an exception, so
            // callers must check the result.
            return null;
        }

        return plugin.getService(ModelAdapter.class);
    }
}
