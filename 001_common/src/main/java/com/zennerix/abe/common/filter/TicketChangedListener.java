/*
 * Callback pair for a ticket becoming active with its rules, or inactive.
 */
package com.zennerix.abe.common.filter;

import com.zennerix.adsprod.facade.ticket.TicketOfRules;

public interface TicketChangedListener {
	void enable(String ticketId, TicketOfRules rules);

	void disable(String ticketId);
}
