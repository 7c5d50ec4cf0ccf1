package com.zennerix.abe.servicelogic;

import com.zennerix.standin.StandInServers;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import redis.clients.jedis.Jedis;

/**
 * Starts the service against its own Redis database (seeded anew from the stubs' seed.json) and
 * the stand-in servers on free ports; every test class extending it shares one context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceLogicTestSupport {

    static final int REDIS_DB = 9;

    protected static final StandInServers STAND_INS;

    static {
        try (Jedis jedis = redis()) {
            jedis.flushDB();
            StandInServers.seed(jedis);
            STAND_INS = new StandInServers(0, 0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.redis.database", () -> REDIS_DB);
        registry.add("getui.clip.base-url", () -> "http://127.0.0.1:" + STAND_INS.geTuiPort());
        registry.add("getui.dmp.base-url", () -> "http://127.0.0.1:" + STAND_INS.geTuiPort());
        registry.add("spring.cloud.discovery.client.simple.instances.adscounter[0].uri",
                () -> "http://127.0.0.1:" + STAND_INS.adscounterPort());
        registry.add("warcar.datasync.interval-seconds", () -> 1);
    }

    @Autowired
    protected TestRestTemplate rest;

    protected static Jedis redis() {
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.select(REDIS_DB);
        return jedis;
    }

    /** Polls for up to ten seconds until the answer passes, for what happens on other threads. */
    protected static <T> T await(Callable<T> answer, Predicate<T> done) throws Exception {
        for (int i = 0; i < 100 && !done.test(answer.call()); i++) {
            Thread.sleep(100);
        }
        return answer.call();
    }
}
