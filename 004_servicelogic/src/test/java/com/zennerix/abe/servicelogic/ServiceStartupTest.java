/*
 * Checks, after start-up, the creatives that /test/normal and /test/activate report for pos-1,
 * that the first two recorded GeTui calls are /auth with distinct non-null tokens, and that the
 * active list follows an edit of ticket 1001 in Redis and then its undoing.
 */
package com.zennerix.abe.servicelogic;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class ServiceStartupTest extends ServiceLogicTestSupport {

    /**
     * Redis hash whose field 1001 holds the seeded ticket JSON that the test edits and then
     * restores.
     */
    private static final String TICKETS = "DATASYNC:com.zennerix.adsprod.facade.ticket.TicketOfRules";

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void startUpLoadsCreativesAndTokensAndFollowsTicketChanges() throws Exception {
        JsonNode normal = mapper.readTree(rest.getForObject("/test/normal", String.class)).path("data");
        assertThat(normal.path("pos-1").findValuesAsText("creativeId")).containsExactly("3001");
        assertThat(activeCreatives()).containsExactlyInAnyOrder("3001", "3002");
        // the clip and the dmp token, issued at start-up before any other call
        assertThat(STAND_INS.geTui.calls().subList(0, 2)).extracting(call -> call.get("route")).containsExactly("/auth", "/auth");
        assertThat(STAND_INS.geTui.calls().subList(0, 2)).extracting(call -> call.get("token")).doesNotContainNull().doesNotHaveDuplicates();

        try (Jedis jedis = redis()) {
            String seeded = jedis.hget(TICKETS, "1001");
            ObjectNode ticket = (ObjectNode) mapper.readTree(seeded);
            ((ObjectNode) ticket.path("ticketAdxCreatives").get(1)).put("status", 3);
            jedis.hset(TICKETS, "1001", ticket.toString());
            assertThat(await(this::activeCreatives, ids -> ids.size() == 1)).containsExactly("3001");
            // Writes the seeded JSON back, so the hash ends as it began, and the active list is
            // expected to grow back to both ids.
            jedis.hset(TICKETS, "1001", seeded);
            assertThat(await(this::activeCreatives, ids -> ids.size() == 2)).containsExactlyInAnyOrder("3001", "3002");
        }
    }

    private List<String> activeCreatives() throws Exception {
        JsonNode activate = mapper.readTree(rest.getForObject("/test/activate", String.class)).path("data");
        // findValuesAsText gathers every creativeId at any depth under pos-1, and path() turns an
        // absent key into an empty list rather than an exception.
        return activate.path("pos-1").findValuesAsText("creativeId");
    }
}
