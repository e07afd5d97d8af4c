package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * Templates of the instance-level metrics. The store keeps a fresh copy of each, never these
 * objects themselves.
 */
public final class GlobalMetrics {

    /**
     * All background transactions of a store merged into one metric. Background transactions
     * belong to the default context, whose name is "".
     */
    public static final Metric I_BCKGRND = new Metric(new MetricName("", MetricConstants.I_METRIC_NAMESPACE, MetricConstants.BACKGROUND), MetricType.BACKGROUND);

    private GlobalMetrics() {
    }
}
