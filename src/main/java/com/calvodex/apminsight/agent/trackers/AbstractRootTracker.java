package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceNameChanger;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.util.UUIDGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracker that can start a sequence. The name is assigned lazily, on the first
 * getSequenceName(), because subclasses set the fields it is built from after this constructor.
 */
public abstract class AbstractRootTracker extends DefaultTracker implements RootTracker {

    protected String seqName;
    protected String unnormalizedSeqName;
    /**
     * Set by assignSequenceName() when this tracker owes a response-time sample for its sequence.
     */
    protected boolean hasMetric = false;
    protected String traceid;

    private boolean isNamed = false;
    private String customSeqName;
    private boolean isErrorTxn = false;

    public AbstractRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    /**
     * Builds the sequence name from the tracker's data. Called once, by getSequenceName().
     */
    protected abstract String assignSequenceName();

    public abstract String getSequenceNameSpace();

    public abstract SequenceType getSequenceType();

    public abstract String getContextPath();

    /**
     * A name set through the API wins. Otherwise the assigned name, merged by the configured merge
     * patterns and cut to SEQUENCENAME_MAX_LENGTH plus the ellipsis. The name is assigned either way,
     * since assigning it also settles whether the tracker owes a response-time sample.
     */
    public String getSequenceName() {
        if (!isNamed) {
            isNamed = true;
            String name = SequenceNameChanger.changeName(assignSequenceName());
            if (name != null && name.length() > JavaAgentConstants.SEQUENCENAME_MAX_LENGTH) {
                name = name.substring(0, JavaAgentConstants.SEQUENCENAME_MAX_LENGTH) + JavaAgentConstants.SEQUENCENAME_MAX_LENGTH_ELLIPSIS;
            }
            seqName = name;
        }
        return customSeqName != null ? customSeqName : seqName;
    }

    public String getUnnormalizedSeqName() {
        return unnormalizedSeqName != null ? unnormalizedSeqName : getSequenceName();
    }

    public void setCustomSequenceName(String customSeqName) {
        this.customSeqName = customSeqName;
    }

    /**
     * Extends the duration to an end time later than the tracker's own, e.g. the end of its async
     * work.
     */
    public void updateTotalTime(long endTimeMillis) {
        duration = (int) (endTimeMillis - startTime);
    }

    public void markAsErrorTxn() {
        isErrorTxn = true;
    }

    public boolean isErrorTxn() {
        return isErrorTxn;
    }

    /**
     * The trace id received with the request when there was one, otherwise a new W3C trace id
     * (32 hex characters).
     */
    public String getTraceID() {
        if (traceid == null) {
            traceid = UUIDGenerator.generateSpanID() + UUIDGenerator.generateSpanID();
        }
        return traceid;
    }

    public Map<String, Object> getContextualMetrics() {
        return new LinkedHashMap<String, Object>();
    }
}
