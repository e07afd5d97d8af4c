/*
 * Turns every metric lookup into one shared instance. The public overloads reduce a request to a
 * MetricName and a type, and the type picks both the map and the key. A put-if-absent creates the
 * metric on first use, so threads that race on one key record into the same object. A new key that
 * would grow a full map is answered from the overflow map instead.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps apdex and background metrics keyed by namespace, and the other metrics keyed by their
 * name. Subclasses give the size limit of each type. Overflow metrics are kept apart and never
 * count against a limit. Application threads and the dispatcher use a store at the same time, so
 * the maps are concurrent and every list returned is a snapshot.
 */
public abstract class AbstractMetricStore implements MetricStore, MetricConstants {

    private final String name;
    /**
     * Keyed by namespace alone, so two apdex names that share a namespace but differ in context or
     * name resolve to the same metric; the background map works the same way.
     */
    private final ConcurrentMap<String, Metric> apdexMetrics = new ConcurrentHashMap<String, Metric>();
    private final ConcurrentMap<String, Metric> backgroundMetrics = new ConcurrentHashMap<String, Metric>();
    /**
     * Keyed by the whole MetricName, so context and name both tell entries apart.
     */
    private final ConcurrentMap<MetricName, Metric> responseTimeMetrics = new ConcurrentHashMap<MetricName, Metric>();
    private final ConcurrentMap<MetricName, Metric> otherMetrics = new ConcurrentHashMap<MetricName, Metric>();
    private final ConcurrentMap<MetricName, Metric> overflowMetrics = new ConcurrentHashMap<MetricName, Metric>();

    protected AbstractMetricStore(String name) {
        this.name = name;
    }

    /**
     * The number of distinct metrics of this type the store accepts without ignoreLimit.
     */
    protected abstract int getLimit(MetricType metricType);

    public String getName() {
        return name;
    }

    @Override
    public Metric getMetric(String contextName, String nameSpace, String name, MetricType metricType, boolean ignoreLimit) {
        // Builds the key here, so each call allocates a MetricName even when the metric already
        // exists.
        return getMetric(new MetricName(contextName, nameSpace, name), metricType, ignoreLimit);
    }

    @Override
    public Metric getMetric(String nameSpace, String name, MetricType metricType, boolean ignoreLimit) {
        // Files the metric under ALL_CONTEXTS instead of any caller context.
        return getMetric(ALL_CONTEXTS, nameSpace, name, metricType, ignoreLimit);
    }

    @Override
    public Metric getMetric(Metric metric, boolean ignoreLimit) {
        // Reads only the name and type of the given metric; none of its recorded values reach the
        // store.
        return getMetric(metric.getMetricName(), metric.getMetricType(), ignoreLimit);
    }

    @Override
    public Metric getMetric(MetricName metricName, MetricType metricType, boolean ignoreLimit) {
        switch (metricType) {
            case APDEX:
                return getMetric(apdexMetrics, metricName.getNameSpace(), metricName, metricType, ignoreLimit);
            case BACKGROUND:
                return getMetric(backgroundMetrics, metricName.getNameSpace(), metricName, metricType, ignoreLimit);
            case RESPONSETIME:
                return getMetric(responseTimeMetrics, metricName, metricName, metricType, ignoreLimit);
            default:
                return getMetric(otherMetrics, metricName, metricName, metricType, ignoreLimit);
        }
    }

    private <K> Metric getMetric(ConcurrentMap<K, Metric> metrics, K key, MetricName metricName, MetricType metricType, boolean ignoreLimit) {
        // An existing metric is returned without a limit check, so metrics already stored keep
        // being updated after their map fills.
        Metric metric = metrics.get(key);
        if (metric == null) {
            // With a limit of 100 and 100 keys held, a 101st new key is sent to overflow; with
            // ignoreLimit it is added anyway, and the map then holds more than the limit.
            if (!ignoreLimit && metrics.size() >= getLimit(metricType)) {
                return getOverflowMetric(metricName, metricType);
            }
            Metric newMetric = new Metric(metricName, metricType);
            // When another thread inserted first, putIfAbsent returns that winner and newMetric is
            // dropped, so every caller gets the same instance.
            metric = metrics.putIfAbsent(key, newMetric);
            if (metric == null) {
                metric = newMetric;
            }
        }
        return metric;
    }

    /**
     * One overflow metric per context and type. Apdex and background overflow metrics carry a
     * transaction namespace, so the instance metrics count them like any transaction.
     */
    private Metric getOverflowMetric(MetricName metricName, MetricType metricType) {
        String contextName = metricName.getContextName();
        MetricName overflowName;
        switch (metricType) {
            case APDEX:
                // The original name is kept and only the namespace changes, so overflowed apdex
                // metrics stay apart by name within a context.
                overflowName = new MetricName(contextName, HTTP_TRANSACTION + OVERFLOW, metricName.getName());
                break;
            case BACKGROUND:
                overflowName = new MetricName(contextName, BG_TXN + OVERFLOW, metricName.getName());
                break;
            default:
                // Context and namespace are both the context name and the name is OVERFLOW, so all
                // such overflow in one context shares a single key.
                overflowName = new MetricName(contextName, contextName, OVERFLOW);
                break;
        }
        Metric metric = overflowMetrics.get(overflowName);
        if (metric == null) {
            Metric newMetric = new Metric(overflowName, metricType);
            metric = overflowMetrics.putIfAbsent(overflowName, newMetric);
            if (metric == null) {
                metric = newMetric;
            }
        }
        return metric;
    }

    @Override
    public Metric findApdexMetric(String nameSpace) {
        // Looks only in the apdex map and never creates; overflowed apdex metrics are not found
        // here.
        return apdexMetrics.get(nameSpace);
    }

    @Override
    public Metric findBackgroundMetric(String nameSpace) {
        return backgroundMetrics.get(nameSpace);
    }

    public List<Metric> getApdexMetrics() {
        return getMetrics(apdexMetrics, MetricType.APDEX);
    }

    public List<Metric> getBackgroundMetrics() {
        return getMetrics(backgroundMetrics, MetricType.BACKGROUND);
    }

    private List<Metric> getMetrics(ConcurrentMap<String, Metric> metrics, MetricType metricType) {
        // Copies the map's values, then appends the overflow metrics whose stored type matches.
        List<Metric> list = new ArrayList<Metric>(metrics.values());
        for (Metric metric : overflowMetrics.values()) {
            if (metric.getMetricType() == metricType) {
                list.add(metric);
            }
        }
        return list;
    }

    public void removeApdexMetric(String nameSpace) {
        // Leaves any overflow metric of that namespace in place.
        apdexMetrics.remove(nameSpace);
    }

    public void removeBackgroundMetric(String nameSpace) {
        backgroundMetrics.remove(nameSpace);
    }

    @Override
    public List<Metric> getAllMetrics() {
        // The list holds apdex, background, response time, other and overflow metrics, in that
        // order.
        List<Metric> list = new ArrayList<Metric>(apdexMetrics.values());
        list.addAll(backgroundMetrics.values());
        list.addAll(responseTimeMetrics.values());
        list.addAll(otherMetrics.values());
        list.addAll(overflowMetrics.values());
        return list;
    }

    @Override
    public void cleanMetricStore() {
        // The maps are cleared one after another, so a metric added during this call to a map
        // already cleared stays in the store.
        apdexMetrics.clear();
        backgroundMetrics.clear();
        responseTimeMetrics.clear();
        otherMetrics.clear();
        overflowMetrics.clear();
    }
}
