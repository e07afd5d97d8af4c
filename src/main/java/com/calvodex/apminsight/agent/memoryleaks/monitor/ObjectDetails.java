package com.calvodex.apminsight.agent.memoryleaks.monitor;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An object under leak monitoring. The object is held weakly, so monitoring never keeps it alive;
 * {@link #getObject()} returns null once it has been collected.
 */
public class ObjectDetails {

    private final WeakReference<Object> objectRef;

    private final int hashId;

    private final String name;

    private volatile long size;

    private volatile long objectUUID;

    /**
     * Null for an object that is neither a collection nor a map.
     */
    private final Histogram histogram;

    /**
     * @param name a readable name: the object's class and where it was created
     * @param size the size in bytes when monitoring starts
     */
    public ObjectDetails(Object object, String name, long size) {
        this.objectRef = new WeakReference<Object>(object);
        this.hashId = System.identityHashCode(object);
        this.name = name;
        this.size = size;
        this.histogram = (object instanceof Collection || object instanceof Map) ? new Histogram() : null;
    }

    public Object getObject() {
        return objectRef.get();
    }

    public int getHashId() {
        return hashId;
    }

    public void setObjectUUID(long objectUUID) {
        this.objectUUID = objectUUID;
    }

    public long getObjectUUID() {
        return objectUUID;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Histogram getHistogram() {
        return histogram;
    }

    /**
     * Count of a collection's or map's elements by class, taken on request, showing what the
     * object accumulates.
     */
    public static class Histogram {

        /**
         * ID of the object counted, set when monitoring of it starts.
         */
        private volatile long objectUUID;

        public void setObjectUUID(long objectUUID) {
            this.objectUUID = objectUUID;
        }

        /**
         * Counts the elements of the given collection or map (for a map, its values) by class.
         * The application may change the object meanwhile; the count then stops where it failed.
         */
        public Map<String, Integer> update(Object object) {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            try {
                Collection elements = object instanceof Map ? ((Map) object).values() : (Collection) object;
                for (Object element : elements) {
                    String className = element == null ? "null" : element.getClass().getName(); //No I18N
                    Integer count = counts.get(className);
                    counts.put(className, count == null ? 1 : count + 1);
                }
            } catch (Throwable th) {
                // a concurrent change ends the count early
            }
            return counts;
        }

        @Override
        public String toString() {
            return "Histogram of object " + objectUUID; //No I18N
        }
    }
}
