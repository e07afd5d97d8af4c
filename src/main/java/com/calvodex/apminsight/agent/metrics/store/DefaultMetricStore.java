package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.metrics.MetricType;

/**
 * The store MetricStoreController alternates. Its limits come from the agent config
 * (metricstore.metric.bucket.size, metricstore.bgmetric.bucket.size,
 * metricstore.dbmetric.bucket.size), read on each use so a config reload applies at once; web
 * transactions never exceed WEB_TXNS_LIMIT and DB operations never DB_OPS_LIMIT. Custom and JVM
 * metrics have no limit here (AppParamMetric limits its own keys).
 */
public class DefaultMetricStore extends AbstractMetricStore {

    public DefaultMetricStore(String name) {
        super(name);
    }

    @Override
    protected int getLimit(MetricType metricType) {
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        switch (metricType) {
            case APDEX:
                return Math.min(config.getMaxWebMetricStoreSize(), WEB_TXNS_LIMIT);
            case BACKGROUND:
                return config.getMaxBackgroundMetricStoreSize();
            case RESPONSETIME:
                return Math.min(config.getMaxDBMetricStoreSize(), DB_OPS_LIMIT);
            default:
                return Integer.MAX_VALUE;
        }
    }
}
