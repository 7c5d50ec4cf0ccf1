/*
 * Each test starts a context on an emptied Redis database, puts tickets straight into AbeCaching
 * and reads the shared CacheContext to see where the chain filed them. Putting a ticket again
 * under the same id shows how a change moves or drops it, since the chain receives the previous
 * ticket back from the cache.
 */
package com.zennerix.abe.common.caching.handler;

import static com.zennerix.abe.common.CommonTestContext.put;
import static com.zennerix.abe.common.CommonTestContext.rule;
import static com.zennerix.abe.common.CommonTestContext.ticket;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zennerix.abe.common.CommonTestContext;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext.AdxMapName;
import com.zennerix.abe.common.caching.handler.CacheContext.NormalMapName;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.TicketOs;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;

import java.time.LocalTime;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Rule values parsed by the So classes as the handlers file them through AbeCaching.
 */
class CacheHandlerChainTest {

    private AnnotationConfigApplicationContext spring;

    private AbeCaching caching;

    private CacheContext context;

    @BeforeEach
    void start() {
        spring = CommonTestContext.start();
        caching = spring.getBean(AbeCaching.class);
        context = caching.getContext();
    }

    @AfterEach
    void stop() {
        spring.close();
    }

    @Test
    void adxTicketIsFiledUnderItsRulesAndMovedOnChange() {
        // The space after the comma is trimmed by the So class, so 110000 is filed as it stands.
        TicketOfRules ticket = adxTicket("330100, 110000");
        put(caching, ticket);

        // Each whitelisted position gets its own key, POSITION-p1 and POSITION-p2.
        assertThat(context.getTicketCollections(AdxMapName.Strategy.POSITION, "POSITION-p1")).containsExactly("1");
        assertThat(context.getTicketCollections(AdxMapName.Strategy.POSITION, "POSITION-p2")).containsExactly("1");
        assertThat(context.getTicketCollections(AdxMapName.Strategy.REGION, "REGIONCODE-110000")).containsExactly("1");
        // Hours are filed one by one with each end excluded: 9 and 17 are present, while TIME-12
        // and TIME-18 are never created and read as null.
        assertThat(context.getTicketCollections(AdxMapName.Strategy.TIMELINE, "TIME-9")).containsExactly("1");
        assertThat(context.getTicketCollections(AdxMapName.Strategy.TIMELINE, "TIME-17")).containsExactly("1");
        assertThat(context.getTicketCollections(AdxMapName.Strategy.TIMELINE, "TIME-12")).isNull();
        assertThat(context.getTicketCollections(AdxMapName.Strategy.TIMELINE, "TIME-18")).isNull();
        // Support os 2 is filed under IOS.
        assertThat(context.getTicketCollections(AdxMapName.Strategy.OS, "IOS")).containsExactly("1");
        // Packages are filed under the ticket's own id 1, holding the packaged ids 21 and 22 in
        // any order.
        assertThat(context.getTicketCollections(AdxMapName.Strategy.PACKAGE, "1")).containsExactlyInAnyOrder("21", "22");
        // The crowd package rule puts ticket 1 among the crowd-pack ids.
        assertThat(context.getCrowdPackTicketIds()).containsExactly("1");

        // An empty region rule unfiles 110000, leaving an empty set rather than null, and files
        // the ticket under REGIONCODE-all.
        put(caching, adxTicket(""));
        assertThat(context.getTicketCollections(AdxMapName.Strategy.REGION, "REGIONCODE-110000")).isEmpty();
        assertThat(context.getTicketCollections(AdxMapName.Strategy.REGION, "REGIONCODE-all")).containsExactly("1");

        // Status 0 on a cached ticket empties its position and timeline sets and removes its
        // package entry entirely, hence null.
        TicketOfRules stopped = adxTicket("");
        stopped.setStatus((byte) 0);
        put(caching, stopped);
        assertThat(context.getTicketCollections(AdxMapName.Strategy.POSITION, "POSITION-p1")).isEmpty();
        assertThat(context.getTicketCollections(AdxMapName.Strategy.TIMELINE, "TIME-9")).isEmpty();
        assertThat(context.getTicketCollections(AdxMapName.Strategy.PACKAGE, "1")).isNull();
    }

    @Test
    void normalTicketIsFiledUnderItsPositionListAppAndOs() {
        // Rule type 2 makes ticket 2 a black-list ticket, so it is listed there and not under
        // POSITION-p3.
        TicketOfRules black = ticket(2, 1);
        black.setPosition(rule(2, "p3"));
        black.setApps(Collections.singletonList(5));
        TicketOs android = new TicketOs();
        android.setSupportOs((byte) 1);
        black.setOss(Collections.singletonList(android));
        put(caching, black);
        // Ticket 3 has no position rule and lands in the all-position set.
        TicketOfRules unlimited = ticket(3, 1);
        put(caching, unlimited);
        // Pause reason 3 keeps ticket 4 out of the white list, which is why POSITION-p3 stays
        // null.
        TicketOfRules paused = ticket(4, 1);
        paused.setPosition(rule(1, "p3"));
        paused.setPauseReason(3);
        put(caching, paused);

        assertThat(context.getBlackTicketIds()).containsExactly("2");
        assertThat(context.getTicketCollections(NormalMapName.Strategy.POSITION_WHITE, "POSITION-p3")).isNull();
        assertThat(context.getAllPositionSet()).containsExactly("3");
        // Only ticket 2 has an app rule.
        assertThat(context.getAppCache()).containsExactly("2");
        // Support os 1 is filed under ANDROID.
        assertThat(context.getTicketCollections(NormalMapName.Strategy.OS, "ANDROID")).containsExactly("2");
        // No ticket has a region rule, so all three, the paused one included, are under
        // REGIONCODE-all.
        assertThat(context.getTicketCollections(NormalMapName.Strategy.REGION, "REGIONCODE-all")).containsExactlyInAnyOrder("2", "3", "4");
    }

    @Test
    void normalTicketPausedAndResumedIsFiledAgain() {
        // Status 2 on the second put unfiles ticket 6 from the app cache.
        put(caching, normalAppTicket(1));
        put(caching, normalAppTicket(2));
        assertThat(context.getAppCache()).isEmpty();

        // Status 1 again files it back, so unfiling does not block a later refile.
        put(caching, normalAppTicket(1));
        assertThat(context.getAppCache()).containsExactly("6");
    }

    @Test
    void newTicketThatIsNotAvailableIsNotCached() {
        // With no previous ticket and status 0, nothing is filed, not even among the crowd-pack
        // ids.
        TicketOfRules ticket = adxTicket("110000");
        ticket.setStatus((byte) 0);
        put(caching, ticket);

        assertThat(context.getTicketCollections(AdxMapName.Strategy.POSITION, "POSITION-p1")).isNull();
        assertThat(context.getCrowdPackTicketIds()).isEmpty();
    }

    @Test
    void adxLimitsAreRecomputedWhenALaterPeriodOrOnlyTheClickMaximumChanges() {
        // the limits are spread over what is left of today, and the last minutes leave no slot
        assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 30)));
        // 0-12,12-24 covers every hour, so the cached show allowance for ticket 1 comes out
        // positive.
        put(caching, limitedAdxTicket("0-12,12-24", 1000, null));
        assertThat(context.getCacheShowNum().get("1")).isPositive();

        try (Jedis jedis = CommonTestContext.redis()) {
            // 1000 daily views reach the maximum, and the timeline change to 13-24 triggers a
            // recomputation that leaves 0 shows.
            jedis.hset("STATISTICS:VIEW:DAILY", "1", "1000");
            put(caching, limitedAdxTicket("0-12,13-24", 1000, null));
            assertThat(context.getCacheShowNum().get("1")).isZero();

            // Show maximum 0 and click maximum 100 give a positive click allowance; after 200
            // daily clicks, changing only the click maximum to 200 recomputes it to 0.
            put(caching, limitedAdxTicket("0-12,13-24", 0, 100));
            assertThat(context.getCacheClickNum().get("1")).isPositive();
            jedis.hset("STATISTICS:CLICK:DAILY", "1", "200");
            put(caching, limitedAdxTicket("0-12,13-24", 0, 200));
            assertThat(context.getCacheClickNum().get("1")).isZero();
        }
    }

    /**
     * Starts from the ticket with no region limit and sets its timeline and both maxima.
     */
    private TicketOfRules limitedAdxTicket(String timeline, Integer showMaximum, Integer clickMaximum) {
        TicketOfRules ticket = adxTicket("");
        ticket.setTimeline(rule(0, timeline));
        ticket.getTicketAdx().setShowMaximum(showMaximum);
        ticket.getTicketAdx().setClickMaximum(clickMaximum);
        return ticket;
    }

    /**
     * Ticket 6 of type 1 with app 5 and no position rule; only the status varies between puts.
     */
    private TicketOfRules normalAppTicket(int status) {
        TicketOfRules ticket = ticket(6, 1);
        ticket.setStatus((byte) status);
        ticket.setApps(Collections.singletonList(5));
        return ticket;
    }

    /**
     * ADX ticket 1 with whitelist p1,p2, timeline 9-12,14-18, packages 21,22, crowd 1-task-a, iOS
     * and show maximum 1000; an empty regions string means no region limit.
     */
    private TicketOfRules adxTicket(String regions) {
        TicketOfRules ticket = ticket(1, 5);
        ticket.setPosition(rule(1, "p1,p2"));
        ticket.setRegion(rule(0, regions));
        ticket.setTimeline(rule(0, "9-12,14-18"));
        ticket.setTicketPackage(rule(0, "21,22"));
        ticket.setCrowdPackage(rule(0, "1-task-a"));
        TicketOs ios = new TicketOs();
        ios.setSupportOs((byte) 2);
        ticket.setOss(Collections.singletonList(ios));
        TicketAdx adx = new TicketAdx();
        adx.setShowMaximum(1000);
        ticket.setTicketAdx(adx);
        return ticket;
    }
}
