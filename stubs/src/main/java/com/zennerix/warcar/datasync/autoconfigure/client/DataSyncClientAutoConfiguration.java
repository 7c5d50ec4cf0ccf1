package com.zennerix.warcar.datasync.autoconfigure.client;

import com.zennerix.warcar.datasync.client.DataSyncClient;
import com.zennerix.warcar.datasync.client.cache.MutableCache;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the maker's data-sync client (not available here): starts the DataSyncClient for the
 * classes of "warcar.datasync.classes" when the application declares a MutableCache.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(name = "com.zennerix.warcar.autoconfigure.RedisAutoConfiguration")
public class DataSyncClientAutoConfiguration {

    @Bean
    @ConditionalOnBean(MutableCache.class)
    public DataSyncClient dataSyncClient(JedisPool jedisPool, MutableCache cache,
                                         @Value("${warcar.datasync.classes}") List<String> classNames,
                                         @Value("${warcar.datasync.interval-seconds:5}") long intervalSeconds) {
        return new DataSyncClient(jedisPool, cache, classNames, intervalSeconds);
    }
}
