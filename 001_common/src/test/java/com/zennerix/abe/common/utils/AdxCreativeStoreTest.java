/*
 * Exercises the static AdxCreativeStore. Creatives are added by passing them as the second
 * argument of setCreative and removed by passing them as its first. reloadCreativeCtr names the
 * normal creatives of a position, and rollCreative picks one creative for a position and a ticket
 * list. Because the store is static, the first test removes what it added before it ends. The
 * second test checks that rolling does not throw while another thread keeps adding and removing
 * fifty creatives.
 */
package com.zennerix.abe.common.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.zennerix.adsprod.facade.ticket.adx.TicketAdxCreative;
import com.zennerix.adsprod.facade.ticket.adx.TicketCreativeCtr;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AdxCreativeStoreTest {

    /**
     * Holds only ticket 1, so creative 13, which belongs to ticket 2, is never a candidate.
     */
    private static final List<BigInteger> TICKETS = Collections.singletonList(BigInteger.ONE);

    @Test
    void rollPicksNormalOrTestCreativesByTheRatio() {
        TicketAdxCreative normal = creative(11, 1);
        TicketAdxCreative test = creative(12, 1);
        TicketAdxCreative otherTicket = creative(13, 2);
        AdxCreativeStore.setCreative(null, Arrays.asList(normal, test, otherTicket));
        // Marks creative 11 as the only normal creative of pos-s, so creative 12 remains a test
        // creative.
        reload(11);

        // A third argument of 100 takes the normal path and returns the very instance that was
        // stored.
        assertThat(AdxCreativeStore.rollCreative("pos-s", TICKETS, 100)).isSameAs(normal);
        // the test path leaves out the normal creative and the creatives of other tickets
        assertThat(AdxCreativeStore.rollCreative("pos-s", TICKETS, 0)).isSameAs(test);
        assertThat(AdxCreativeStore.rollCreative("pos-s", TICKETS, null)).isSameAs(test);
        // Ticket 3 has no creative at pos-s, so the roll gives null instead of borrowing another
        // ticket's creative.
        assertThat(AdxCreativeStore.rollCreative("pos-s", Collections.singletonList(BigInteger.valueOf(3)), 0)).isNull();

        // a normal creative that is no longer active falls back to a test one
        AdxCreativeStore.setCreative(Collections.singletonList(normal), null);
        assertThat(AdxCreativeStore.rollCreative("pos-s", TICKETS, 100)).isSameAs(test);
        // Removes what this test still holds active, so the shared static store does not carry it
        // into other tests.
        AdxCreativeStore.setCreative(Arrays.asList(test, otherTicket), null);
    }

    @Test
    void rollsWhileTheCreativesChange() throws Exception {
        List<TicketAdxCreative> creatives = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            creatives.add(creative(100 + i, 1));
        }
        // Each round adds and then removes the same fifty creatives, so the reader below sees the
        // store at every stage of change.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 3000; i++) {
                AdxCreativeStore.setCreative(null, creatives);
                AdxCreativeStore.setCreative(creatives, null);
            }
        });
        writer.start();
        // Rolls as often as it can until the writer ends; the test fails only if a roll throws on
        // this thread.
        while (writer.isAlive()) {
            AdxCreativeStore.rollCreative("pos-s", TICKETS, 0);
        }
        writer.join();
    }

    /**
     * Builds a ctr of 0.5 for the given creative on ticket 1 at pos-s and passes it both in the
     * per-position map and in the id set.
     */
    private static void reload(long creativeId) {
        TicketCreativeCtr ctr = new TicketCreativeCtr();
        ctr.setCreativeId(BigInteger.valueOf(creativeId));
        ctr.setTicketId(BigInteger.ONE);
        ctr.setCtr(0.5);
        Map<String, List<TicketCreativeCtr>> normalListMap = new HashMap<>();
        normalListMap.put("pos-s", Collections.singletonList(ctr));
        Set<BigInteger> ids = new HashSet<>(Collections.singletonList(ctr.getCreativeId()));
        AdxCreativeStore.reloadCreativeCtr(normalListMap, ids);
    }

    private static TicketAdxCreative creative(long creativeId, long ticketId) {
        TicketAdxCreative creative = new TicketAdxCreative();
        creative.setCreativeId(BigInteger.valueOf(creativeId));
        creative.setAdTicketId(BigInteger.valueOf(ticketId));
        creative.setPositionId("pos-s");
        creative.setStatus(4);
        return creative;
    }
}
