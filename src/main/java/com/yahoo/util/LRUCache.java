package com.yahoo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most the given number of entries, dropping the least recently used one. Subclasses
 * learn of each dropped entry through onRemove.
 */
public class LRUCache<K, V> {

	private final LinkedHashMap<K, V> mMap;

	public LRUCache(final int capacity) {
		mMap = new LinkedHashMap<K, V>(capacity + 1, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
				final boolean remove = size() > capacity;
				if (remove)
					onRemove(eldest);
				return remove;
			}
		};
	}

	public synchronized V get(final K key) {
		return mMap.get(key);
	}

	public synchronized V put(final K key, final V value) {
		return mMap.put(key, value);
	}

	/**
	 * A copy, so callers may iterate while another thread changes the cache.
	 */
	public synchronized Iterable<Map.Entry<K, V>> getAll() {
		return new ArrayList<Map.Entry<K, V>>(mMap.entrySet());
	}

	public synchronized void onRemove(final Map.Entry<K, V> eldest) {
	}
}
