package com.zennerix.warcar.xcache;

import com.zennerix.warcar.cache.KeyGenerator;

/**
 * Stand-in for the maker's warcar xcache library (not available here): builder of a Target.
 */
public class TargetFactory {
    private KeyGenerator keyGenerator;
    private String field;
    private Class<?> cls = String.class;
    private Integer selector;
    private boolean skipNativeCache;

    public TargetFactory keyGenerator(KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
        return this;
    }

    public TargetFactory field(String field) {
        this.field = field;
        return this;
    }

    public TargetFactory cls(Class<?> cls) {
        this.cls = cls;
        return this;
    }

    /** The Redis database to read from. */
    public TargetFactory selector(int selector) {
        this.selector = selector;
        return this;
    }

    public TargetFactory skipNativeCache(boolean skipNativeCache) {
        this.skipNativeCache = skipNativeCache;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> Target<T> build() {
        return new Target<>(keyGenerator, field, (Class<T>) cls, selector, skipNativeCache);
    }
}
