package com.zennerix.warcar.datasync.client;

import com.zennerix.warcar.datasync.client.cache.MutableCache;
import com.zennerix.warcar.utils.JsonHelper;
import com.zennerix.warcar.utils.NamedThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the maker's data-sync client (not available here). For each configured class it
 * reads the Redis hash "DATASYNC:class name" (field: id, value: JSON) at start and then every few
 * seconds, and puts each new or changed object into the MutableCache under "class name$id".
 */
public class DataSyncClient implements SmartInitializingSingleton, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(DataSyncClient.class);

    private final JedisPool jedisPool;

    private final MutableCache cache;

    private final List<String> classNames;

    private final long intervalSeconds;

    private final Map<String, String> seen = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("datasync"));

    public DataSyncClient(JedisPool jedisPool, MutableCache cache, List<String> classNames, long intervalSeconds) {
        this.jedisPool = jedisPool;
        this.cache = cache;
        this.classNames = classNames;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public void afterSingletonsInstantiated() {
        sync();
        executor.scheduleWithFixedDelay(this::sync, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    void sync() {
        for (String className : classNames) {
            try (Jedis jedis = jedisPool.getResource()) {
                Class<?> cls = Class.forName(className);
                for (Map.Entry<String, String> entry : jedis.hgetAll("DATASYNC:" + className).entrySet()) {
                    String key = className + "$" + entry.getKey();
                    if (!entry.getValue().equals(seen.put(key, entry.getValue()))) {
                        cache.put(key, JsonHelper.convert(entry.getValue(), cls));
                    }
                }
            } catch (Exception e) {
                log.error("data sync of {} failed", className, e);
            }
        }
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
