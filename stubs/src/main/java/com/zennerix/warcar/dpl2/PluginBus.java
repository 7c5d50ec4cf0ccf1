package com.zennerix.warcar.dpl2;

import com.zennerix.warcar.dpl2.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the maker's plug-in loader (not available here): maps each plug-in name of
 * "warcar.dpl2.plugins" to the base package of its classes.
 */
@ConfigurationProperties(prefix = "warcar.dpl2")
public class PluginBus {

    private final ApplicationContext context;

    private Map<String, String> plugins = new HashMap<>();

    public PluginBus(ApplicationContext context) {
        this.context = context;
    }

    public Map<String, String> getPlugins() {
        return plugins;
    }

    public void setPlugins(Map<String, String> plugins) {
        this.plugins = plugins;
    }

    /** The plug-in registered under this name, or null. */
    public Plugin lookup(String name) {
        String basePackage = plugins.get(name);
        return basePackage == null ? null : new Plugin(basePackage, context);
    }
}
