/*
 * Drives the service's job and test endpoints over HTTP and checks their effect in three places:
 * the Redis hashes, the in-memory normal creatives that /test/normal reports, and the daily limits
 * held in the context of AbeCaching. Redis is reached on the database of the support class, so the
 * test can seed hashes and read back what the jobs write. Every job endpoint is expected to answer
 * with the SUCCESS body.
 */
package com.zennerix.abe.servicelogic;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.caching.handler.CacheContext;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdx;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.Jedis;

class JobRoutesTest extends ServiceLogicTestSupport {

    /**
     * Redis hash that maps each position to a JSON array of its normal creatives.
     */
    private static final String NORMAL = "ADX:POSITION:NORMAL";

    private static final String SUCCESS = "{\"code\":0,\"msg\":\"success\",\"data\":null}";

    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private AbeCaching abeCaching;

    @Test
    void synCreativeKeepsTheBestCtrCreativeOfEachTicket() throws Exception {
        try (Jedis jedis = redis()) {
            jedis.hset("ADX:POSITION:MATERIAL:2H:pos-2", "4001", "{\"ticketId\":1001,\"iconClickRate\":0.2}");
            jedis.hset("ADX:POSITION:MATERIAL:2H:pos-2", "4002", "{\"ticketId\":1001,\"iconClickRate\":0.4}");
            jedis.hset("ADX:POSITION:MATERIAL:2H:pos-2", "4003", "{\"ticketId\":1002,\"iconClickRate\":0.1}");
            assertThat(rest.getForObject("/job/synCreative", String.class)).isEqualTo(SUCCESS);
            assertThat(normalCreatives("pos-2")).containsExactly("4002", "4003");

            // Creative 4004 at 0.9 displaces 4003 for ticket 1002 and now ranks above 4002 at 0.4.
            jedis.hset("ADX:POSITION:MATERIAL:2H:pos-2", "4004", "{\"ticketId\":1002,\"iconClickRate\":0.9}");
            rest.getForObject("/job/synCreative", String.class);
            assertThat(normalCreatives("pos-2")).containsExactly("4004", "4002");
            // The same order is written back to the NORMAL hash under pos-2.
            assertThat(mapper.readTree(jedis.hget(NORMAL, "pos-2")).findValuesAsText("creativeId")).containsExactly("4004", "4002");
        }
    }

    @Test
    void refreshRebuildsAMissingNormalHashAndLoadsAPresentOne() throws Exception {
        try (Jedis jedis = redis()) {
            // With the hash gone, refresh is expected to rebuild it from the seeded ticket, which
            // yields creative 3001 at pos-1.
            jedis.del(NORMAL);
            assertThat(rest.getForObject("/test/refresh", String.class)).isEqualTo(SUCCESS);
            assertThat(jedis.hget(NORMAL, "pos-1")).contains("\"creativeId\":3001");

            // A hash that is present is loaded as it stands, so pos-9 appears in memory.
            jedis.hset(NORMAL, "pos-9", "[{\"creativeId\":9001,\"ticketId\":9,\"ctr\":0.5}]");
            rest.getForObject("/test/refresh", String.class);
            assertThat(normalCreatives("pos-9")).containsExactly("9001");

            // Deleting the hash again causes a rebuild that no longer contains pos-9.
            jedis.del(NORMAL);
            rest.getForObject("/test/refresh", String.class);
            assertThat(normalCreatives("pos-9")).isEmpty();
        }
    }

    @Test
    void resetDailyDataSplitsTheMaximumOverTenMinuteSections() {
        CacheContext context = abeCaching.getContext();
        // Starts from a SHOW maximum of 1 for ticket 1001, so the job must overwrite it.
        context.setTicketDailyMaxNum(CacheContext.AdxMapName.Daily.SHOW, "1001", 1);
        // Puts ticket 1003 into the cache under a key made of the class name, a dollar sign and
        // the id.
        abeCaching.put("com.zennerix.adsprod.facade.ticket.TicketOfRules$1003", shortTicket());

        assertThat(rest.getForObject("/job/resetDailyData", String.class)).isEqualTo(SUCCESS);

        // the whole day: (1440 - 20) / 10 = 142 sections, 100000 / 142 = 704
        assertThat(context.getTicketDailyMaxNum(CacheContext.AdxMapName.Daily.SHOW, "1001")).isEqualTo(704);
        // no scheduled minutes: at most 20 gives -1
        assertThat(context.getTicketDailyMaxNum(CacheContext.AdxMapName.Daily.CLICK, "1003")).isEqualTo(-1);
    }

    @Test
    void resetClipTokenMakesTheNextClipCarryANewToken() throws Exception {
        String before = GeTuiServiceTest.lastToken("/auth");
        // The new /auth call must issue a token that differs from the previous one.
        assertThat(rest.getForObject("/job/resetClipToken", String.class)).isEqualTo(SUCCESS);
        String issued = GeTuiServiceTest.lastToken("/auth");
        assertThat(issued).isNotNull().isNotEqualTo(before);

        rest.postForEntity("/post/sogou", BidRouteTest.sogouRequest("token-1", BidRouteTest.androidDevice(BidRouteTest.IMEI_MD5)), String.class);
        // The next bid route's clip call must carry the newly issued token.
        assertThat(GeTuiServiceTest.lastToken("/clip/task")).isEqualTo(issued);
    }

    /**
     * Sets a timeline value of 3-3 and a click maximum of 500.
     */
    private TicketOfRules shortTicket() {
        TicketOfRules ticket = new TicketOfRules();
        ticket.setId(BigInteger.valueOf(1003));
        ticket.setType((byte) 5);
        ticket.setStatus((byte) 1);
        Rule timeline = new Rule();
        timeline.setRuleValue("3-3");
        ticket.setTimeline(timeline);
        TicketAdx adx = new TicketAdx();
        adx.setClickMaximum(500);
        ticket.setTicketAdx(adx);
        return ticket;
    }

    /**
     * Reads the creative ids that /test/normal reports for one position, in their listed order; a
     * missing position gives an empty list.
     */
    private java.util.List<String> normalCreatives(String position) throws Exception {
        return mapper.readTree(rest.getForObject("/test/normal", String.class)).path("data").path(position).findValuesAsText("creativeId");
    }
}
