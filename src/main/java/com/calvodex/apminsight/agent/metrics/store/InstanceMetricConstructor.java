/*
 * Builds instance-wide aggregate metrics inside a metric store from its raw per-transaction
 * metrics. construct first removes earlier aggregates, then folds each raw apdex metric into one
 * apdex metric per context and each background metric into the single I_BCKGRND component metric.
 * Removal runs before either fold, so the apdex loop only sees metrics whose namespace starts with
 * "transaction/http/", and aggregates are rebuilt on each call.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.List;

public class InstanceMetricConstructor implements MetricConstants {
    public static MetricStore construct(MetricStore metricStore) {

        // The store must be an AbstractMetricStore; any other implementation makes this cast throw
        // ClassCastException.
        AbstractMetricStore aMetricStore = (AbstractMetricStore) metricStore;
        removeAlreadyExistingGlobalMetricsIfAny(aMetricStore);
        constructGlobalApdexMetric(aMetricStore);
        constructGlobalBackgroundMetric(aMetricStore);
        return aMetricStore;
    }

    private static AbstractMetricStore constructGlobalApdexMetric(AbstractMetricStore aMetricStore) {
        List<Metric> apdexRawMetrics = aMetricStore.getApdexMetrics();
        if (apdexRawMetrics.isEmpty()) {
            return aMetricStore;
        }
        for (Metric metric : apdexRawMetrics) {
            ApdexMetric apdexRawMetric = (ApdexMetric) metric.getMetricData();
            // The anonymous MetricName makes the namespace equal the context name, so raw metrics
            // from two URLs of context "shop" both accumulate into one metric with namespace
            // "shop"; because that namespace lacks the "transaction/http/" prefix, the next call's
            // removal drops it.
            ApdexMetric apdexMetric = (ApdexMetric) aMetricStore.getMetric(new Metric(new MetricName(apdexRawMetric.getContextName(), "", "apdex") {
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.APDEX), true).getMetricData();
            apdexMetric.setContextName(apdexRawMetric.getContextName());
            // Each raw metric is merged into the aggregate in five parts: overall, HTTP,
            // component, log count and resource figures.
            apdexMetric.recordData(apdexRawMetric);
            apdexMetric.recordHTTPData(apdexRawMetric);
            apdexMetric.recordComponentData(apdexRawMetric);
            apdexMetric.recordLogCountData(apdexRawMetric);
            apdexMetric.recordResourceData(apdexRawMetric);
        }
        JavaAgent.logger.log(Level.DEBUG, "Instance level Apdex Metric updated successfully in MetricStore: {}", aMetricStore.getName());
        return aMetricStore;
    }

    private static AbstractMetricStore constructGlobalBackgroundMetric(AbstractMetricStore aMetricStore) {
        List<Metric> bckgrndRawMetrics=aMetricStore.getBackgroundMetrics();
        if (bckgrndRawMetrics.isEmpty()){
            return aMetricStore;
        }
        // One aggregate is shared by all background metrics, whatever their context.
        ComponentMetric componentMetric =(ComponentMetric) aMetricStore.getMetric(GlobalMetrics.I_BCKGRND, true).getMetricData();
        for(Metric metric:bckgrndRawMetrics) {
            ComponentMetric rawMetric = (ComponentMetric) metric.getMetricData();
            // Background metrics merge component, log count, overall and resource figures, with no
            // HTTP part.
            componentMetric.recordComponentData(rawMetric);
            componentMetric.recordLogCountData(rawMetric);
            componentMetric.recordData(rawMetric);
            componentMetric.recordResourceData(rawMetric);
        }
        JavaAgent.logger.log(Level.DEBUG,"Instance level Background Metric updated successfully in MetricStore: {}", aMetricStore.getName());

        return aMetricStore;
    }

    private static void removeAlreadyExistingGlobalMetricsIfAny(AbstractMetricStore aMetricStore) {
        List<Metric> apdexRawMetrics = aMetricStore.getApdexMetrics();
        for (Metric metric : apdexRawMetrics) {
            // Only apdex metrics whose namespace starts with "transaction/http/" are kept; the
            // rest, including per-context aggregates, are removed by namespace.
            if (!metric.getMetricName().getNameSpace().startsWith("transaction/http/")) {
                aMetricStore.removeApdexMetric(metric.getMetricName().getNameSpace());
            }
        }
        // The background aggregate is removed unconditionally, whether or not it exists yet.
        aMetricStore.removeBackgroundMetric(GlobalMetrics.I_BCKGRND.getMetricName().getNameSpace());
    }
}
