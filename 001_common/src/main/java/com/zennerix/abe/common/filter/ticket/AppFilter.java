/*
 * Holds one final map from string keys to string sets, created empty.
 */
package com.zennerix.abe.common.filter.ticket;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class AppFilter {
	private final Map<String, Set<String>> enabled = Maps.newHashMap();
}
