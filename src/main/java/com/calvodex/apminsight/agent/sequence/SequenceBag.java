package com.calvodex.apminsight.agent.sequence;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bounded bag of a sequence's records. Other threads may add while the processor iterates;
 * iteration sees a snapshot. Adds beyond the capacity are ignored.
 */
public class SequenceBag<E> implements Iterable<E> {

    private final int capacity;
    private final CopyOnWriteArrayList<E> elements = new CopyOnWriteArrayList<E>();

    public SequenceBag(int capacity) {
        this.capacity = capacity;
    }

    /**
     * @return false when the bag is full and the element was not added
     */
    public synchronized boolean add(E element) {
        if (elements.size() >= capacity) {
            return false;
        }
        return elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }
}
