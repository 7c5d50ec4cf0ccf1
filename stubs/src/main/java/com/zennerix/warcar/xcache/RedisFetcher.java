package com.zennerix.warcar.xcache;

import com.zennerix.warcar.utils.JsonHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the maker's warcar xcache library (not available here): GET, HGET and HGETALL on
 * Redis. String values are returned as stored, others are read as JSON into the Target's class.
 */
public class RedisFetcher implements Fetcher {

    private final JedisPool jedisPool;

    public RedisFetcher(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    @Override
    public <T> T fetch(Target<T> target) {
        return convert(read(target, jedis -> jedis.get(target.getKeyGenerator().generateKey())), target);
    }

    @Override
    public <T> T hfetch(Target<T> target) {
        return convert(read(target, jedis -> jedis.hget(target.getKeyGenerator().generateKey(), target.getField())), target);
    }

    @Override
    public <T> Map<String, T> hfetchall(Target<T> target) {
        Map<String, String> all = read(target, jedis -> jedis.hgetAll(target.getKeyGenerator().generateKey()));
        Map<String, T> result = new LinkedHashMap<>();
        all.forEach((field, value) -> result.put(field, convert(value, target)));
        return result;
    }

    private <R> R read(Target<?> target, Function<Jedis, R> command) {
        try (Jedis jedis = jedisPool.getResource()) {
            if (target.getSelector() != null) {
                jedis.select(target.getSelector());
            }
            return command.apply(jedis);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T convert(String value, Target<T> target) {
        if (value == null || String.class.equals(target.getCls())) {
            return (T) value;
        }
        return JsonHelper.convert(value, target.getCls());
    }
}
