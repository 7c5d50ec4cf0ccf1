package com.zennerix.abe.common.filter.ticket;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public class RegionFilter {
	private final Map<String, Set<String>> enabled = Maps.newHashMap();
}
