package com.calvodex.apminsight.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of bounded size that drops the least recently used entry when it grows past its limit.
 * Transaction threads share it, so every access is synchronized.
 */
public class LRUMap<K, V> {

    private final LinkedHashMap<K, V> map;

    public LRUMap(final int maxEntries) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(Object key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
