package com.zennerix.warcar.xcache.fetchers;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.Target;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Stand-in for the maker's warcar xcache library (not available here): keeps the answers of the
 * wrapped Fetcher for the given time; a Target that skips the native cache is always read anew.
 */
public class LoadingCacheFetcher implements Fetcher {

    private final Fetcher fetcher;

    private final Cache<Object, Optional<Object>> cache;

    public LoadingCacheFetcher(Fetcher fetcher, Integer duration, TimeUnit timeUnit) {
        this.fetcher = fetcher;
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(duration, timeUnit).build();
    }

    @Override
    public <T> T fetch(Target<T> target) {
        return cached("get", target, () -> fetcher.fetch(target));
    }

    @Override
    public <T> T hfetch(Target<T> target) {
        return cached("hget", target, () -> fetcher.hfetch(target));
    }

    @Override
    public <T> Map<String, T> hfetchall(Target<T> target) {
        return cached("hgetall", target, () -> fetcher.hfetchall(target));
    }

    @SuppressWarnings("unchecked")
    private <R> R cached(String command, Target<?> target, Supplier<R> loader) {
        if (target.isSkipNativeCache()) {
            return loader.get();
        }
        Object key = Arrays.asList(command, target.getKeyGenerator().generateKey(), target.getField(),
                target.getSelector(), target.getCls());
        try {
            return (R) cache.get(key, () -> Optional.ofNullable(loader.get())).orElse(null);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
