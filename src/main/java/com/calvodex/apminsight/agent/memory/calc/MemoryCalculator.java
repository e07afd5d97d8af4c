package com.calvodex.apminsight.agent.memory.calc;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Estimates the memory held by a collection or map: its own size plus its element count times the
 * estimated size of one element, taken from a sample element. Elements are never walked one by
 * one, so the estimate costs the same for any size. Object sizes come from
 * {@link Instrumentation#getObjectSize(Object)}; the fixed sizes of {@link CalculatorUtil} stand
 * in for common value types and for everything when no Instrumentation is at hand.
 */
public class MemoryCalculator {

    /**
     * Header and a few fields; used for an object when no Instrumentation is available.
     */
    private static final int DEFAULT_OBJECT_SIZE = 16;

    private final Instrumentation instrumentation;

    public MemoryCalculator(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * @return the estimated size in bytes, or -1 when the object's element count cannot be read
     */
    public long getSize(Object obj) {
        if (obj == null) {
            return 0;
        }
        try {
            if (obj instanceof Map) {
                Map map = (Map) obj;
                int count = CalculatorUtil.getMapSize(map);
                if (count < 0) {
                    return -1;
                }
                long entrySize = CalculatorUtil.MAP_ENTRY_SIZE;
                Map.Entry sample = count > 0 ? (Map.Entry) firstOf(map.entrySet()) : null;
                if (sample != null) {
                    entrySize += getElementSize(sample.getKey()) + getElementSize(sample.getValue());
                }
                return getShallowSize(obj) + count * entrySize;
            }
            if (obj instanceof Collection) {
                Collection collection = (Collection) obj;
                int count = CalculatorUtil.getCollectionSize(collection);
                if (count < 0) {
                    return -1;
                }
                long elementSize = count > 0 ? getElementSize(firstOf(collection)) : 0;
                return getShallowSize(obj) + count * elementSize;
            }
            return getShallowSize(obj);
        } catch (Throwable th) {
            if (CalculatorUtil.isDebugEnabled) {
                JavaAgent.logger.info("Unable to calculate size of " + obj.getClass().getName() + " : " + th);
            }
            return -1;
        }
    }

    /**
     * Sizes of other objects only look one level deep, so the elements' own references are not
     * followed.
     */
    private long getElementSize(Object element) {
        if (element == null) {
            return 0;
        }
        if (element instanceof String || element instanceof StringBuilder || element instanceof StringBuffer) {
            return CalculatorUtil.STRING_SIZE + 2L * ((CharSequence) element).length();
        }
        if (element instanceof Number) {
            return CalculatorUtil.NUMBER_SIZE;
        }
        if (element instanceof Boolean || element instanceof AtomicBoolean) {
            return CalculatorUtil.BOOLEAN_SIZE;
        }
        if (element instanceof AtomicReference) {
            return CalculatorUtil.ATOMIC_REFERENCE_SIZE;
        }
        return getShallowSize(element);
    }

    private long getShallowSize(Object obj) {
        if (instrumentation != null) {
            return instrumentation.getObjectSize(obj);
        }
        return DEFAULT_OBJECT_SIZE;
    }

    /**
     * The application may change the collection meanwhile; a failed read gives no sample.
     */
    private Object firstOf(Collection collection) {
        try {
            Iterator iterator = collection.iterator();
            return iterator.hasNext() ? iterator.next() : null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * True for a class outside the JDK, server and library packages that {@link CalculatorUtil}
     * excludes.
     */
    public boolean isApplicationClass(String className) {
        return !CalculatorUtil.EXCLUDED_PACKAGE_PATTERN.matcher(className).matches();
    }
}
