package com.calvodex.apminsight.agent.metrics.store;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Two stores used in turn: transactions record into the current one while the dispatcher sends
 * the other.
 */
public final class MetricStoreController {

    private static final MetricStore[] METRIC_STORES = {new DefaultMetricStore("MetricStore-1"), new DefaultMetricStore("MetricStore-2")};
    private static volatile int current = 0;

    private MetricStoreController() {
    }

    public static MetricStore getMetricStore() {
        return METRIC_STORES[current];
    }

    /**
     * Makes the other store current and returns the one that was current until now, to be
     * dispatched. The dispatcher cleans it after sending, so it is empty when it becomes current
     * again.
     */
    public static synchronized MetricStore changeMetricStore() {
        MetricStore filledStore = METRIC_STORES[current];
        current = 1 - current;
        return filledStore;
    }

    public static Collection<MetricStore> getAllMetricStore() {
        return Collections.unmodifiableList(Arrays.asList(METRIC_STORES));
    }
}
