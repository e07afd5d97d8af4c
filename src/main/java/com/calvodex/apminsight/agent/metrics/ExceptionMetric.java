package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the exceptions of a transaction by exception class, on top of its response times. At
 * most MetricConstants.EXE_LIMIT classes are kept; later classes are counted under
 * MetricConstants.OVERFLOW.
 */
public class ExceptionMetric extends ResponseTimeMetric {

    private final Map<String, Integer> exceptionCounts = new HashMap<String, Integer>();

    /**
     * A record without a throwable class adds nothing here.
     */
    public void recordExceptionData(ErrorThrowable throwable) {
        if (throwable != null && throwable.getThrowableClass() != null) {
            addExceptionCount(throwable.getThrowableClass(), 1);
        }
    }

    /**
     * Adds the other metric's counts into this one and leaves the other unchanged.
     */
    public void recordExceptionData(ExceptionMetric exceptionMetric) {
        for (Map.Entry<String, Integer> entry : exceptionMetric.exceptionCounts.entrySet()) {
            addExceptionCount(entry.getKey(), entry.getValue());
        }
    }

    private void addExceptionCount(String exceptionClass, int count) {
        if (!exceptionCounts.containsKey(exceptionClass) && exceptionCounts.size() >= MetricConstants.EXE_LIMIT) {
            exceptionClass = MetricConstants.OVERFLOW;
        }
        Integer current = exceptionCounts.get(exceptionClass);
        exceptionCounts.put(exceptionClass, current == null ? count : current + count);
    }

    /**
     * Returns a new map each call, so the caller may add its own keys.
     */
    public Map<String, Integer> getExceptionMetricDataInMap() {
        return new HashMap<String, Integer>(exceptionCounts);
    }
}
