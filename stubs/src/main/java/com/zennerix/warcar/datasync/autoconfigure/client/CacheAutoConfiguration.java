package com.zennerix.warcar.datasync.autoconfigure.client;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the maker's data-sync client (not available here). The real one brings the client's
 * default cache; this service excludes it and declares its own MutableCache, so the stand-in only
 * needs to be a registered auto-configuration.
 */
@Configuration(proxyBeanMethods = false)
public class CacheAutoConfiguration {
}
