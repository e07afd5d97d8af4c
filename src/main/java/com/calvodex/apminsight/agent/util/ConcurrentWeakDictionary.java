package com.calvodex.apminsight.agent.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe map whose keys are held weakly and compared by identity, so an entry goes away
 * with its key object (e.g. a JDBC statement) and never keeps it alive.
 */
public class ConcurrentWeakDictionary<K, V> {

    private final ConcurrentHashMap<WeakKey<K>, V> map;
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

    public ConcurrentWeakDictionary(int initialCapacity, float loadFactor, int concurrencyLevel) {
        map = new ConcurrentHashMap<WeakKey<K>, V>(initialCapacity, loadFactor, concurrencyLevel);
    }

    /**
     * Keeps an existing value.
     *
     * @return the value held before, or null when the value was added
     */
    public V putIfNotExists(K key, V value) {
        expungeStaleEntries();
        return map.putIfAbsent(new WeakKey<K>(key, queue), value);
    }

    public V get(Object key) {
        expungeStaleEntries();
        return map.get(new WeakKey<Object>(key, null));
    }

    public V remove(Object key) {
        expungeStaleEntries();
        return map.remove(new WeakKey<Object>(key, null));
    }

    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    private void expungeStaleEntries() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            map.remove(ref);
        }
    }

    private static final class WeakKey<T> extends WeakReference<T> {
        private final int hash;

        WeakKey(T referent, ReferenceQueue<? super T> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Equal when both still refer to the same object; a cleared key is equal only to itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof WeakKey)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((WeakKey<?>) obj).get();
        }
    }
}
