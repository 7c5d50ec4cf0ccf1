package com.zennerix.warcar.configure.spring;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Stand-in for the maker's config-centre client (not available here). The real one adds the
 * settings of a config centre to the environment; here application.yml holds them all, so it adds
 * nothing.
 */
public class SpringBootEnvironmentListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
    }
}
