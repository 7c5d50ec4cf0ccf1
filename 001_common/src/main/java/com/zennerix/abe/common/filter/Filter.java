package com.zennerix.abe.common.filter;

import java.util.Collection;

public interface Filter {
	/**
	 * PositionFilter removes rejected tickets in place through the iterator, so callers must pass
	 * a mutable collection.
	 */
	void filter(Collection<String> tickets);
}
