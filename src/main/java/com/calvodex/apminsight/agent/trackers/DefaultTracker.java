package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;

/**
 * A plain tracker of one method call. Every tracker attached to a sequence is one.
 */
public class DefaultTracker extends AbstractTracker {

    public DefaultTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * Records the exclusive time (own duration minus the children's) under the component.
     */
    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return false;
    }
}
