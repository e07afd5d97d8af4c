package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

/**
 * Tracks a method as "Class.method". When nothing is tracked yet on the thread it starts a
 * background transaction of that name; otherwise it is a plain child.
 */
public class MethodTracker extends BackgroundSeqRootTracker {

    public MethodTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        super.generateMetric(seqHeader, childDuration, metricData);
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), duration - childDuration, isErroneous());
        return hasMetric;
    }
}
