/*
 * Keeps each ticket's position rule in memory and removes tickets from a candidate collection when
 * that rule rejects the requested position. enable marks a ticket initialized and files it under
 * exactly one of unlimited, blacklist or whitelist; disable forgets it; filter walks the
 * collection and drops tickets never enabled, blacklisted for the position, or whitelisted without
 * it. All state sits in plain HashMaps and HashSets with no locking, so concurrent enable, disable
 * and filter calls need outside coordination.
 */
package com.zennerix.abe.common.filter.ticket;

import com.zennerix.abe.common.filter.NormalFilter;
import com.zennerix.abe.common.filter.TicketChangedListener;
import com.zennerix.abe.common.model.so.TicketPositionRuleSo;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PositionFilter implements NormalFilter, TicketChangedListener {
	private final Map<String, Set<String>> whitelist = Maps.newHashMap();
	private final Map<String, Set<String>> blacklist = Maps.newHashMap();
	private final Set<String> unlimited = Sets.newHashSet();
	/**
	 * Holds every enabled ticket; disable removes it, so filter drops a disabled ticket.
	 */
	private final Set<String> initialized = Sets.newHashSet();

	@Override
	public void enable(String ticketId, TicketOfRules ticket) {
		this.initialized.add(ticketId);
		// Clearing first makes re-enabling replace the old rule rather than merge with it, because
		// putIfNeededCreateMember adds to any set already present.
		this.clean(ticketId);
		Rule positionRule = ticket.getPosition();
		// No position rule means the ticket may serve any position.
		if (null == positionRule) {
			unlimited.add(ticketId);
			return;
		}

		final TicketPositionRuleSo so = new TicketPositionRuleSo(positionRule);
		final boolean isBlacklist = so.isBlackList();
		if (isBlacklist) {
			putIfNeededCreateMember(blacklist, ticketId, so.getPositions());
		} else {
			putIfNeededCreateMember(whitelist, ticketId, so.getPositions());
		}
	}

	@Override
	public void disable(String ticketId) {
		//这里并不需要关注白名单或者是黑名单
		this.initialized.remove(ticketId);
		clean(ticketId);
	}

	@Override
	public void filter(Collection<String> tickets, String positionId) {
		Iterator<String> iterator = tickets.iterator();
		while (iterator.hasNext()) {
			String ticketId = iterator.next();
			// Checks run in this order, so a ticket that was never enabled is dropped before the
			// unlimited test; enable must precede filter.
			if (isNotInitializedYet(ticketId)) {
				iterator.remove();
			} else if (isUnlimited(ticketId)) {
				continue;
			} else if (isBlackList(ticketId) && containsMember(blacklist, ticketId, positionId)) {
				iterator.remove();
			} else if (isWhiteList(ticketId) && notContainsMember(whitelist, ticketId, positionId)) {
				iterator.remove();
			}
		}
	}

	private boolean isNotInitializedYet(String ticketId) {
		return !initialized.contains(ticketId);
	}

	private boolean isBlackList(String ticketId) {
		return blacklist.containsKey(ticketId);
	}

	private boolean isWhiteList(String ticketId) {
		return whitelist.containsKey(ticketId);
	}

	private boolean isUnlimited(String ticketId) {
		return unlimited.contains(ticketId);
	}

	private void clean(String ticketId) {
		blacklist.remove(ticketId);
		whitelist.remove(ticketId);
		unlimited.remove(ticketId);
	}

	private void putIfNeededCreateMember(Map<String, Set<String>> original, String ticketId, Set<String> positionIds) {
		Set<String> set = original.get(ticketId);
		if (null == set) {
			set = new HashSet<>(positionIds.size());
			original.put(ticketId, set);
		}
		//添加广告位到集合中
		set.addAll(positionIds);
	}

	private boolean notContainsMember(Map<String, Set<String>> original, String ticketId, String positionId) {
		return !containsMember(original, ticketId, positionId);
	}

	private boolean containsMember(Map<String, Set<String>> original, String key, String member) {
		final Set<String> members = original.get(key);
		return null != members && members.contains(member);
	}
}
