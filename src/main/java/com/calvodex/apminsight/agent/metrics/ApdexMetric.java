package com.calvodex.apminsight.agent.metrics;

import java.util.Arrays;
import java.util.Map;

/**
 * Grades each web transaction against the apdex threshold T: satisfied up to T, tolerating up to
 * the tolerance threshold (4T when it is not set), frustrated above. Erroneous transactions are
 * recorded through recordErroneousData and are not graded.
 */
public class ApdexMetric extends HTTPMetric {

    private long satisfiedCount = 0;
    private long toleratingCount = 0;
    private long frustratedCount = 0;

    /**
     * Thresholds are in milliseconds; a tolerance of 0 means not set.
     */
    public void recordData(int responseTime, float apdexThreshold, float toleranceThreshold) {
        recordData(responseTime);
        float tolerance = toleranceThreshold > 0 ? toleranceThreshold : 4 * apdexThreshold;
        if (responseTime <= apdexThreshold) {
            satisfiedCount++;
        } else if (responseTime <= tolerance) {
            toleratingCount++;
        } else {
            frustratedCount++;
        }
    }

    /**
     * Adds the other metric's response times and apdex counts into this one and leaves the other
     * unchanged.
     */
    public void recordData(ApdexMetric apdexMetric) {
        super.recordData(apdexMetric);
        satisfiedCount += apdexMetric.satisfiedCount;
        toleratingCount += apdexMetric.toleratingCount;
        frustratedCount += apdexMetric.frustratedCount;
    }

    /**
     * Adds apdex: [satisfied, tolerating, frustrated].
     */
    @Override
    protected Map<String, Object> getDataInMap() {
        Map<String, Object> data = super.getDataInMap();
        data.put(APDEX, Arrays.asList(satisfiedCount, toleratingCount, frustratedCount));
        return data;
    }
}
