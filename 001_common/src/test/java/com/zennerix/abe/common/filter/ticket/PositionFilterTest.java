/*
 * Checks that PositionFilter prunes a list of ticket ids in place, using the position rule of each
 * enabled ticket. A ticket with no rule passes at every position, a disabled or never-enabled
 * ticket is removed, and the tickets that remain keep their order.
 */
package com.zennerix.abe.common.filter.ticket;

import static com.zennerix.abe.common.CommonTestContext.rule;
import static com.zennerix.abe.common.CommonTestContext.ticket;
import static org.assertj.core.api.Assertions.assertThat;

import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PositionFilterTest {

    @Test
    void ticketsAreKeptByTheirPositionListsAndDisabledOnesAreDropped() {
        PositionFilter filter = new PositionFilter();
        filter.enable("1", positioned(1, rule(1, "p1")));
        filter.enable("2", positioned(2, rule(2, "p1")));
        filter.enable("3", positioned(3, null));
        filter.enable("4", positioned(4, null));
        filter.disable("4");

        // Ticket 2's rule is built with 2 as its first argument, and it keeps the ticket out of p1
        // yet lets it through at p2. Ticket 3 has no rule and passes both positions. Ticket 4
        // (disabled) and ticket 5 (never enabled) pass neither.
        assertThat(filtered(filter, "p1")).containsExactly("1", "3");
        assertThat(filtered(filter, "p2")).containsExactly("2", "3");
    }

    private static List<String> filtered(PositionFilter filter, String positionId) {
        // Each call gets a fresh, growable list because filter removes entries from the list it is
        // given, and a bare Arrays.asList would reject removal.
        List<String> tickets = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
        filter.filter(tickets, positionId);
        return tickets;
    }

    private static TicketOfRules positioned(long id, Rule position) {
        TicketOfRules ticket = ticket(id, 1);
        ticket.setPosition(position);
        return ticket;
    }
}
