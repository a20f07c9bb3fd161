package edu.melvatix.dasu.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set that holds at most its capacity of elements; adding one more drops the oldest.
 */
public class HashSetCache<T> extends LinkedHashSet<T> {
	private static final long serialVersionUID = 1L;

	private int capacity;

	public HashSetCache() {
		this(1000);
	}

	public HashSetCache(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public synchronized boolean add(T element) {
		boolean added = super.add(element);
		if (size() > capacity) {
			Iterator<T> oldest = iterator();
			oldest.next();
			oldest.remove();
		}
		return added;
	}
}
