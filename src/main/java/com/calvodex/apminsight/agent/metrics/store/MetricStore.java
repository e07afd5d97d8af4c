package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;

import java.util.List;

/**
 * Holds the metrics of one dispatch cycle. Every getMetric returns the stored metric, creating it
 * when absent. ignoreLimit bypasses the store's size limits; otherwise a request for a new metric
 * beyond the limit of its type returns that context's overflow metric, never null.
 */
public interface MetricStore {

    Metric getMetric(String contextName, String nameSpace, String name, MetricType metricType, boolean ignoreLimit);

    /**
     * For metrics of no single context: they belong to context "all" and are sent with every
     * context's data.
     */
    Metric getMetric(String nameSpace, String name, MetricType metricType, boolean ignoreLimit);

    Metric getMetric(MetricName metricName, MetricType metricType, boolean ignoreLimit);

    /**
     * Stores a new metric with the given one's name and type, never the given object itself.
     */
    Metric getMetric(Metric metric, boolean ignoreLimit);

    /**
     * Returns null when no apdex metric of that namespace exists.
     */
    Metric findApdexMetric(String nameSpace);

    /**
     * Returns null when no background metric of that namespace exists.
     */
    Metric findBackgroundMetric(String nameSpace);

    /**
     * A snapshot of every metric held.
     */
    List<Metric> getAllMetrics();

    void cleanMetricStore();
}
