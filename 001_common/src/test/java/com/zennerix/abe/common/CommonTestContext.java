/*
 * Spring configuration for the common tests: it scans the handler and strategy packages, imports
 * RangeTableIpService and declares the Redis-backed fetchers, the caching, the properties and the
 * bidder as beans. Static helpers build tickets and rules and write tickets into AbeCaching under
 * one key format used by every test.
 */
package com.zennerix.abe.common;

import com.zennerix.abe.common.bidding.DefaultBidder;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheHandlerChain;
import com.zennerix.abe.common.ip.RangeTableIpService;
import com.zennerix.abe.common.strategy.impl.AdxStrategy;
import com.zennerix.abe.common.strategy.impl.NormalStrategy;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.RedisFetcher;

import java.math.BigInteger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The handler chain, the strategies and the bidder joined as the service joins them, reading Redis
 * database 10, which each test class empties first.
 */
@Configuration
@ComponentScan({"com.zennerix.abe.common.caching.handler", "com.zennerix.abe.common.strategy.impl"})
@Import(RangeTableIpService.class)
public class CommonTestContext {

    public static final int REDIS_DB = 10;

    // Flushing happens before the context is built, so beans that touch Redis at start-up already
    // see the empty database; the tests call this in BeforeEach, so every test starts clean.
    public static AnnotationConfigApplicationContext start() {
        try (Jedis jedis = redis()) {
            jedis.flushDB();
        }
        return new AnnotationConfigApplicationContext(CommonTestContext.class);
    }

    // Opens a new connection on database 10 that the caller must close; the tests use
    // try-with-resources.
    public static Jedis redis() {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(REDIS_DB);
        return jedis;
    }

    @Bean(destroyMethod = "close")
    public JedisPool jedisPool() {
        // Same host and database as redis(), so hashes written by the tests are what the fetchers
        // read; 2000 is the timeout in milliseconds and null leaves the password unset.
        return new JedisPool(new redis.clients.jedis.JedisPoolConfig(), "127.0.0.1", 6379, 2000, null, REDIS_DB);
    }

    // Two Fetcher beans exist, so Primary makes this one the one injected where a plain Fetcher is
    // asked for, such as the bidder bean below.
    @Bean
    @Primary
    public Fetcher redisFetcher(JedisPool jedisPool) {
        return new RedisFetcher(jedisPool);
    }

    @Bean
    public Fetcher abeLoadingCacheFetcher(JedisPool jedisPool) {
        return new RedisFetcher(jedisPool);
    }

    @Bean
    public AbeCaching abeCaching(CacheHandlerChain cacheHandlerChain) {
        return new AbeCaching(cacheHandlerChain);
    }

    @Bean
    public AbeProperties abeProperties() {
        return new AbeProperties();
    }

    @Bean
    public StrategyProperties strategyProperties() {
        StrategyProperties properties = new StrategyProperties();
        // Crowd-pack checking is on, so DefaultBidderTest can drop ticket 1 by sending a task
        // outside its crowd package.
        properties.setCrowdPack(true);
        return properties;
    }

    @Bean
    public DefaultBidder bidder(NormalStrategy normalStrategy, AdxStrategy adxStrategy, AbeCaching abeCaching, Fetcher fetcher) {
        return new DefaultBidder(normalStrategy, adxStrategy, abeCaching, fetcher);
    }

    public static TicketOfRules ticket(long id, int type) {
        TicketOfRules ticket = new TicketOfRules();
        ticket.setId(BigInteger.valueOf(id));
        // Status 1 is the one the handlers file; CacheHandlerChainTest shows status 0 and 2 leave
        // a ticket unfiled. The tests pass type 5 for ADX tickets and 1 for normal ones.
        ticket.setType((byte) type);
        ticket.setStatus((byte) 1);
        return ticket;
    }

    public static Rule rule(int ruleType, String ruleValue) {
        Rule rule = new Rule();
        rule.setRuleType(ruleType);
        rule.setRuleValue(ruleValue);
        return rule;
    }

    public static void put(AbeCaching caching, TicketOfRules ticket) {
        // The key is the class name, a $ and the id, for example ...TicketOfRules$1; putting the
        // same id again makes the chain see the previous ticket as old.
        caching.put(TicketOfRules.class.getName() + "$" + ticket.getId(), ticket);
    }
}
