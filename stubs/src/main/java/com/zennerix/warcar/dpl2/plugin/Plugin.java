package com.zennerix.warcar.dpl2.plugin;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the maker's plug-in loader (not available here): a plug-in is a base package whose
 * beans are already in the application context.
 */
public class Plugin {

    private final String basePackage;

    private final ApplicationContext context;

    public Plugin(String basePackage, ApplicationContext context) {
        this.basePackage = basePackage;
        this.context = context;
    }

    /** The context bean of this type that belongs to the plug-in's package, or null. */
    public <T> T getService(Class<T> type) {
        return context.getBeansOfType(type).values().stream()
                .filter(bean -> bean.getClass().getName().startsWith(basePackage + "."))
                .findFirst().orElse(null);
    }
}
