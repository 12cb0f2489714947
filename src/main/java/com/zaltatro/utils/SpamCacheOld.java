/*
 * Same 1000-entry capped LinkedHashMap as SpamCache, used as the type for the older object-stream
 * cache file.
 */
package com.zaltatro.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

class SpamCacheOld extends LinkedHashMap<String, HashSet<Long>> {

	/**
	 * Fixed so that streams written with this value keep deserializing.
	 */
	private static final long serialVersionUID = -3496258155638358763L;

	public SpamCacheOld(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	@Override
	public boolean removeEldestEntry(Map.Entry<String, HashSet<Long>> e) {
		return size() > 1000;
	}
}
