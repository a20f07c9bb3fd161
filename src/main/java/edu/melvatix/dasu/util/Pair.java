package edu.melvatix.dasu.util;

import java.io.Serializable;

/**
 * A key and a value. Two pairs are equal when both parts are; pairs sort by their keys, so they
 * can order a priority queue.
 */
public class Pair<K, V> implements Comparable<Pair<K, V>>, Serializable {
	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<K, V> other) {
		return ((Comparable<K>) key).compareTo(other.key);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (key == null ? p.key == null : key.equals(p.key))
				&& (value == null ? p.value == null : value.equals(p.value));
	}

	@Override
	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
