/*
 * A LinkedHashMap of text to id sets, capped at 1000 entries; with accessOrder true, an insert
 * past the cap evicts the least recently used entry.
 */
package com.zaltatro.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

class SpamCache extends LinkedHashMap<String, HashSet<Long>> {

	public SpamCache(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	@Override
	public boolean removeEldestEntry(Map.Entry<String, HashSet<Long>> e) {
		return size() > 1000;
	}
}
