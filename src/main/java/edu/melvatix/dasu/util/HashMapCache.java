package edu.melvatix.dasu.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries; adding one more drops the oldest.
 */
public class HashMapCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private int capacity;

	public HashMapCache() {
		this(1000);
	}

	public HashMapCache(int capacity) {
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
