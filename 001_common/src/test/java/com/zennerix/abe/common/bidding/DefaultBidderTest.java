/*
 * Each test starts a fresh context on an emptied Redis database, seeds the ADX tag mapping, the
 * settings of position pos-1 and the crowd pack of ticket 1, then caches ADX ticket 1 and normal
 * ticket 2, which together produce a bid. Cases replace one ticket with a changed copy, check
 * whether a bid still comes back, then put the default ticket back to show the handlers undo the
 * change.
 */
package com.zennerix.abe.common.bidding;

import static com.zennerix.abe.common.CommonTestContext.put;
import static com.zennerix.abe.common.CommonTestContext.rule;
import static com.zennerix.abe.common.CommonTestContext.ticket;
import static org.assertj.core.api.Assertions.assertThat;

import com.zennerix.abe.common.CommonTestContext;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.abe.common.bidding.resp.Bid;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.abe.common.utils.RuleUtils;
import com.zennerix.adsprod.facade.media.PositionAdxChannelEnum;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.TicketOs;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdxCreative;

import java.math.BigInteger;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * The ADX and normal strategy chains and the response DefaultBidder builds from what survives them.
 */
class DefaultBidderTest {

    private AnnotationConfigApplicationContext spring;

    private AbeCaching caching;

    private Bidder bidder;

    /**
     * The bidder adds one entry per returned creative, keyed by creative id; the map is shared by
     * all calls within a test.
     */
    private final Map<String, BidResponseExt> extMap = new HashMap<>();

    @BeforeEach
    void start() {
        spring = CommonTestContext.start();
        caching = spring.getBean(AbeCaching.class);
        bidder = spring.getBean(Bidder.class);
        try (Jedis jedis = CommonTestContext.redis()) {
            // Field 1_tag-1 points to position pos-1, whose settings set normalRequestsRatio to 0;
            // the crowd pack of ticket 1 holds task 1-task-a, which request("1-task-a") sends.
            jedis.hset("MEDIA:ADX:POSITION:IDS", "1_tag-1", "pos-1");
            jedis.hset("MEDIA:POSITIONS", "pos-1", "{\"positionAdx\":{\"normalRequestsRatio\":0}}");
            jedis.hset("CROWDPACK:TICKET", "1", "[\"1-task-a\"]");
        }
        // Both tickets must be cached for a bid: normalFiltersDropTicketsThatDoNotMatch breaks
        // only ticket 2 and the bid disappears.
        put(caching, adxTicket(ticket -> { }));
        put(caching, normalTicket(ticket -> { }));
    }

    @AfterEach
    void stop() {
        // Closing the context also closes the JedisPool through its destroy method.
        spring.close();
    }

    @Test
    void answersWithTheRolledCreativeAndItsExt() {
        // Price 1500, the url, creative id 31 and type 4 all come from ADX ticket 1 and its
        // creative, type being the creative's position type.
        BidResponse response = bidder.bidding(request("1-task-a"), new HashMap<>(), extMap);

        assertThat(response.getId()).isEqualTo("r1");
        assertThat(response.getCur()).isEqualTo("CNY");
        Bid bid = response.getSeat_bid().get(0).getBid().get(0);
        assertThat(bid.getImp_id()).isEqualTo("1");
        assertThat(bid.getCreate_id()).isEqualTo("31");
        assertThat(bid.getPrice()).isEqualTo(1500);
        assertThat(bid.getType()).isEqualTo(4);
        // The ext is the impression's own string, passed through unchanged.
        assertThat(bid.getExt()).isEqualTo("{\"ver\":\"1\"}");
        assertThat(bid.getSource_url()).isEqualTo("https://shop.example.com/?xid=1");
        // The creative sets a title, content, an icon and one picture, and the answer holds four
        // assets of types 1, 2, 6 and 7 in that order.
        assertThat(bid.getA_native().getAssets()).extracting(asset -> asset.getType()).containsExactly(1, 2, 6, 7);
        // Macros are filled per bid: request id r1, impression id 1, ticket 1, then pos-1 for
        // __TAGID__ rather than the request's tag-1, and creative 31.
        assertThat(bid.getImp_monitors().get(0).getImp_monitor_url()).isEqualTo("s?r1&1&1&pos-1&31");
        assertThat(bid.getClick_monitors().get(0).getClick_monitor_url()).isEqualTo("c?r1&1&1&pos-1&31");
        BidResponseExt ext = extMap.get("31");
        assertThat(ext.getAdTicketId()).isEqualTo(BigInteger.ONE);
        assertThat(ext.getCreativeId()).isEqualTo(BigInteger.valueOf(31));
        assertThat(ext.getPositionId()).isEqualTo("pos-1");
    }

    @Test
    void positionWithoutAdxSettingsAnswersTheIdAloneAndAnUnknownCreativeTypeNothing() {
        try (Jedis jedis = CommonTestContext.redis()) {
            // With an empty object for pos-1 the bidder still answers, with id r1 but no seat
            // bids.
            jedis.hset("MEDIA:POSITIONS", "pos-1", "{}");
            BidResponse response = bidder.bidding(request("1-task-a"), new HashMap<>(), extMap);
            assertThat(response.getId()).isEqualTo("r1");
            assertThat(response.getSeat_bid()).isNull();
            // Restored inside the same connection so the later calls see the ADX settings again.
            jedis.hset("MEDIA:POSITIONS", "pos-1", "{\"positionAdx\":{\"normalRequestsRatio\":0}}");
        }
        // Type 9 is not among the listed creative-type codes, and with it bidding returns null
        // instead of an id-only response.
        put(caching, adxTicket(ticket -> ticket.getTicketAdxCreatives().get(0).setPositionType((short) 9)));
        assertThat(bidder.bidding(request("1-task-a"), new HashMap<>(), extMap)).isNull();
        // Restoring the creative type brings the bid back.
        put(caching, adxTicket(ticket -> { }));
        assertThat(bids("1-task-a")).isTrue();
    }

    @Test
    void adxFiltersDropTicketsThatDoNotMatch() {
        // Task 1-task-z is outside ticket 1's crowd package 1-task-a.
        assertThat(bids("1-task-z")).as("crowd pack").isFalse();
        // Package value 2 names normal ticket 2; with 9, ticket 1 no longer has its partner and no
        // bid is made.
        assertAdx(ticket -> ticket.setTicketPackage(rule(0, "9")), false, "package without the normal ticket");
        // Support os 2 is filed under IOS in CacheHandlerChainTest, while the request's os is
        // android.
        assertAdx(ticket -> ticket.setOss(Collections.singletonList(os(2))), false, "os");
        assertAdx(ticket -> ticket.setRegion(rule(0, "110000")), false, "region of another province");
        assertAdx(ticket -> ticket.setRegion(rule(0, "330000")), true, "region of the ip's province");
        // next is the hour after now, wrapping 23 to 0, so the range next to next+1 never holds
        // the current hour; at 22:xx it is 23-24.
        int next = (LocalTime.now().getHour() + 1) % 24;
        assertAdx(ticket -> ticket.setTimeline(rule(0, next + "-" + (next + 1))), false, "timeline");
        // Default speed is 2; 1 still bids, while 0 is not a known speed and drops the ticket.
        assertAdx(ticket -> ticket.getTicketAdx().setSpeed((short) 0), false, "unknown speed");
        assertAdx(ticket -> ticket.getTicketAdx().setSpeed((short) 1), true, "speed up");
        // A null show maximum drops the ticket.
        assertAdx(ticket -> ticket.getTicketAdx().setShowMaximum(null), false, "no maximum");
    }

    @Test
    void uniformSpeedDropsTicketsPastTheirSectionShare() {
        Assumptions.assumeFalse(RuleUtils.isLessThanTwoSection(null), "less than two sections left today");
        // Daily show maximum 10 for ticket 1 gives a section allowance of 0.8 × 10 = 8: 8 shows in
        // the current section still bid, 9 do not.
        caching.getContext().setTicketDailyMaxNum(CacheContext.AdxMapName.Daily.SHOW, "1", 10);
        LocalTime now = LocalTime.now();
        // Key for the current section: the hour, then the ten-minute slot, so 14:37 gives
        // STATISTICS:ADX:SECTION:SHOW:14:3.
        String section = "STATISTICS:ADX:SECTION:SHOW:" + now.getHour() + ":" + now.getMinute() / 10;
        try (Jedis jedis = CommonTestContext.redis()) {
            jedis.hset(section, "1", "8");
            assertThat(bids("1-task-a")).as("8 of 0.8 x 10").isTrue();
            jedis.hset(section, "1", "9");
            assertThat(bids("1-task-a")).as("9 of 0.8 x 10").isFalse();
        }
    }

    @Test
    void normalFiltersDropTicketsThatDoNotMatch() {
        // App 1 replaces app 5.
        assertNormal(ticket -> ticket.setApps(Collections.singletonList(1)), "app");
        // Support os 2 against an android request.
        assertNormal(ticket -> ticket.setOss(Collections.singletonList(os(2))), "os");
        // Rule type 2 turns pos-1 into a black list, so the requested position is excluded.
        assertNormal(ticket -> ticket.setPosition(rule(2, "pos-1")), "black list");
        // Region 440300 is expected not to match ip 1.0.1.8.
        assertNormal(ticket -> ticket.setRegion(rule(0, "440300")), "region");
    }

    /**
     * Puts a changed copy of ticket 1, checks the outcome, then restores the default and expects a
     * bid again, so each case also proves the handlers unfile what the change filed.
     */
    private void assertAdx(Consumer<TicketOfRules> change, boolean bids, String what) {
        put(caching, adxTicket(change));
        assertThat(bids("1-task-a")).as(what).isEqualTo(bids);
        put(caching, adxTicket(ticket -> { }));
        assertThat(bids("1-task-a")).as("restored after " + what).isTrue();
    }

    /**
     * Like assertAdx but for ticket 2, and every change is expected to stop the bid.
     */
    private void assertNormal(Consumer<TicketOfRules> change, String what) {
        put(caching, normalTicket(change));
        assertThat(bids("1-task-a")).as(what).isFalse();
        put(caching, normalTicket(ticket -> { }));
        assertThat(bids("1-task-a")).as("restored after " + what).isTrue();
    }

    /**
     * A null response and one without seat bids both count as no bid.
     */
    private boolean bids(String task) {
        BidResponse response = bidder.bidding(request(task), new HashMap<>(), extMap);
        return response != null && response.getSeat_bid() != null;
    }

    private static BidRequest request(String task) {
        BidRequest request = new BidRequest();
        request.setId("r1");
        request.setAdx(PositionAdxChannelEnum.SOGOU);
        Impression imp = new Impression();
        imp.setId("1");
        imp.setTag_id("tag-1");
        imp.setExt("{\"ver\":\"1\"}");
        request.setImps(Collections.singletonList(imp));
        Device device = new Device();
        device.setIp("1.0.1.8");
        device.setOs("android");
        request.setDevice(device);
        User user = new User();
        user.setId("u1");
        request.setUser(user);
        request.setTasks(Collections.singletonList(task));
        return request;
    }

    /**
     * change runs after every default is set, so a case may override any field or mutate the
     * creative in place.
     */
    private static TicketOfRules adxTicket(Consumer<TicketOfRules> change) {
        TicketOfRules ticket = ticket(1, 5);
        ticket.setPrice(1500);
        ticket.setUrl("https://shop.example.com/?xid=1");
        ticket.setPosition(rule(1, "pos-1"));
        ticket.setTicketPackage(rule(0, "2"));
        ticket.setCrowdPackage(rule(0, "1-task-a"));
        TicketAdx adx = new TicketAdx();
        adx.setShowMaximum(1000);
        adx.setSpeed((short) 2);
        ticket.setTicketAdx(adx);
        TicketAdxCreative creative = new TicketAdxCreative();
        creative.setCreativeId(BigInteger.valueOf(31));
        creative.setAdTicketId(BigInteger.ONE);
        creative.setPositionId("pos-1");
        // Position type 4 is the NATIVE code in AppEntranceAdxPositionTypeEnum, and the bid comes
        // back with type 4 and native assets.
        creative.setPositionType((short) 4);
        creative.setStatus(4);
        // Macros are replaced per bid, giving s?r1&1&1&pos-1&31 in the first test.
        creative.setShowUrl("s?__BID_COMMON_REQUEST_ID__&__IMPID__&__ADID__&__TAGID__&__CREATEID__");
        creative.setClickUrl("c?__BID_COMMON_REQUEST_ID__&__IMPID__&__ADID__&__TAGID__&__CREATEID__");
        creative.setCreativeTitle("title");
        creative.setCreativeContentList(Collections.singletonList("content"));
        creative.setCreativeIcon("icon.png");
        creative.setCreativePictures(Arrays.asList("big.jpg"));
        ticket.setTicketAdxCreatives(Collections.singletonList(creative));
        change.accept(ticket);
        return ticket;
    }

    private static TicketOfRules normalTicket(Consumer<TicketOfRules> change) {
        // Normal ticket 2, whitelisted on pos-1 with app 5 and support os 1, which
        // CacheHandlerChainTest files under ANDROID to match the request.
        TicketOfRules ticket = ticket(2, 1);
        ticket.setPosition(rule(1, "pos-1"));
        ticket.setApps(Collections.singletonList(5));
        ticket.setOss(Collections.singletonList(os(1)));
        change.accept(ticket);
        return ticket;
    }

    private static TicketOs os(int supportOs) {
        TicketOs os = new TicketOs();
        os.setSupportOs((byte) supportOs);
        return os;
    }
}
