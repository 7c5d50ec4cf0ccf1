package com.zennerix.warcar.xcache;

import com.zennerix.warcar.cache.KeyGenerator;

import lombok.Getter;

/**
 * Stand-in for the maker's warcar xcache library (not available here): what to read, as built by
 * TargetFactory.
 */
@Getter
public class Target<T> {
    private final KeyGenerator keyGenerator;
    private final String field;
    private final Class<T> cls;
    private final Integer selector;
    private final boolean skipNativeCache;

    Target(KeyGenerator keyGenerator, String field, Class<T> cls, Integer selector, boolean skipNativeCache) {
        this.keyGenerator = keyGenerator;
        this.field = field;
        this.cls = cls;
        this.selector = selector;
        this.skipNativeCache = skipNativeCache;
    }
}
