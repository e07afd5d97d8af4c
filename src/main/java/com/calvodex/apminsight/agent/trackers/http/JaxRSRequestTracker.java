package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;

/**
 * Web root at a JAX-RS resource method, named by the method's resource path and HTTP method
 * rather than by a request object.
 */
public class JaxRSRequestTracker extends WebSeqRootTracker {

    private final String path;
    private final String method;

    public JaxRSRequestTracker(PointcutProperties pointcutProperties, String path, String httpMethod) {
        super(pointcutProperties, null, null);
        // The resource path comes as "users/{id}" or "orders/" and is named "/users/{id}" or
        // "/orders", like the other web roots.
        String name = StringUtils.isEmptyString(path) || path.startsWith("/") ? path : "/" + path;
        this.path = name != null && name.length() > 1 && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        this.method = httpMethod;
    }

    /**
     * E.g. path "/orders/{id}" with GET gives "GET - /orders/{id}" when method naming is on.
     */
    @Override
    protected String assignSequenceName() {
        httpMethod = method;
        unnormalizedSeqName = path;
        seqName = SequenceURINormalizer.normalizeURI(path);
        if (method != null && ContextInfoManager.getInstance().getContextInfoOrDefault(getContextPath()).getConfig().getWebSeqConfig().seqNamingUseMethodName()) {
            unnormalizedSeqName = method + " - " + unnormalizedSeqName;
            seqName = method + " - " + seqName;
        }
        hasMetric = true;
        return seqName;
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        super.generateMetric(seqHeader, childDuration, metricData);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return hasMetric;
    }
}
