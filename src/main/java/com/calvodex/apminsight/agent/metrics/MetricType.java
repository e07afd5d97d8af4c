package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.metric.MetricConstants;

/**
 * Kinds of metrics the store keeps. Each type decides which {@link MetricData} a new
 * {@link Metric} of that type holds.
 */
public enum MetricType {
    APDEX(MetricConstants.APDEX),
    BACKGROUND(MetricConstants.BACKGROUND),
    RESPONSETIME(MetricConstants.TIME),
    APP_PARAMS(MetricConstants.AP_METRIC_NAMESPACE),
    JVM(MetricConstants.JVM);

    private final String displayName;

    MetricType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Web transactions get apdex data, background transactions component data, DB operations plain
     * response times, custom metrics app-param data and JVM figures a JvmMetric.
     */
    MetricData createMetricData() {
        switch (this) {
            case APDEX:
                return new ApdexMetric();
            case BACKGROUND:
                return new ComponentMetric();
            case APP_PARAMS:
                return new AppParamMetric();
            case JVM:
                return new JvmMetric();
            default:
                return new ResponseTimeMetric();
        }
    }
}
