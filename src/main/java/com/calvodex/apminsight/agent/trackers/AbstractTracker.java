package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.Map;

/**
 * A node of the tracker tree. child is the first child; sibling is the next sibling once the
 * tracker is closed, and while it is open SequenceSpace uses it as a back-pointer to the
 * predecessor or the parent.
 * The constructor must not touch SequenceSpace: the sentinel root of a fresh space is built while
 * the space itself is being created.
 */
public abstract class AbstractTracker implements Tracker {

    public AbstractTracker child;
    public AbstractTracker sibling;

    protected PointcutProperties pointcutProperties;
    protected long startTime;
    protected int duration;
    protected Throwable error;
    protected boolean isLeafTracker = false;
    protected String spanID;
    protected String parentSpanId;

    public AbstractTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        this.pointcutProperties = pointcutProperties;
        this.startTime = System.currentTimeMillis();
        this.spanID = UUIDGenerator.generateSpanID();
    }

    /**
     * Follows the first-child links down to the deepest tracker; t itself when it has no child.
     */
    public static AbstractTracker getLeafTracker(AbstractTracker t) {
        while (t.child != null) {
            t = t.child;
        }
        return t;
    }

    public void quit(int opcode, Object returnValue) {
        quit();
    }

    public void quit(Throwable th) {
        error = th;
        quit();
    }

    /**
     * Sets the duration. Subclasses call super.quit() first and read duration after it.
     */
    protected void quit() {
        duration = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Records this tracker's share of the sequence metrics. Called once for every tracker of the
     * tree, with the summed duration of its children.
     */
    public abstract boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData);

    public boolean isMetricHolded() {
        return false;
    }

    public boolean isLeafTracker() {
        return isLeafTracker;
    }

    public int getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public PointcutProperties getPointcutProperties() {
        return pointcutProperties;
    }

    public Throwable getErrorCause() {
        return error;
    }

    public boolean isErroneous() {
        return error != null;
    }

    public String getSpanID() {
        return spanID;
    }

    public String getParentSpanID() {
        return parentSpanId;
    }

    public void setParentSpanID(String parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public boolean isExternalTracker() {
        return pointcutProperties != null && pointcutProperties.getComponent() != null && pointcutProperties.getComponent().isExternal();
    }

    public String getTrackerSignature() {
        return pointcutProperties.getSignature();
    }

    public String getNormalizedSignature() {
        return getTrackerSignature();
    }

    /**
     * Adds tracker details to the trace item; the map passed in is returned.
     */
    public Map<String, Object> getMoreData(Map<String, Object> moreData) {
        return moreData;
    }

    /**
     * Trackers of the same pointcut are equal, so a re-entrant call is not nested below itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractTracker) || pointcutProperties == null) {
            return false;
        }
        return pointcutProperties.equals(((AbstractTracker) obj).pointcutProperties);
    }

    @Override
    public int hashCode() {
        return pointcutProperties != null ? pointcutProperties.hashCode() : super.hashCode();
    }
}
