package com.zennerix.abe.common.filter;

import java.util.Collection;

public interface Filter {
	/**
	 * PositionFilter removes rejected tickets in place through the iterator, so callers must pass
	 * a mutable collection. positionId is the position the tickets are filtered for.
	 */
	void filter(Collection<String> tickets, String positionId);
}
