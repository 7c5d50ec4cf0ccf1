package com.zennerix.warcar.autoconfigure;

import com.zennerix.warcar.cache.Fetcher;
import com.zennerix.warcar.dpl2.PluginBus;
import com.zennerix.warcar.xcache.RedisFetcher;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Stand-in for the maker's warcar auto-configuration (not available here): the JedisPool of
 * "spring.redis.*", the fetchers "jedisFetcher" and "redisFetcher" (primary) on it, and the
 * plug-in bus.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RedisProperties.class)
public class RedisAutoConfiguration {

    @Bean(destroyMethod = "close")
    public JedisPool jedisPool(RedisProperties properties) {
        return new JedisPool(new JedisPoolConfig(), properties.getHost(), properties.getPort(), Protocol.DEFAULT_TIMEOUT,
                properties.getPassword(), properties.getDatabase());
    }

    @Bean
    public Fetcher jedisFetcher(JedisPool jedisPool) {
        return () -> jedisPool;
    }

    @Bean
    @Primary
    public com.zennerix.warcar.xcache.Fetcher redisFetcher(JedisPool jedisPool) {
        return new RedisFetcher(jedisPool);
    }

    @Bean
    public PluginBus pluginBus(ApplicationContext context) {
        return new PluginBus(context);
    }
}
