package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.sequence.SequenceType;

/**
 * The async work of a CallerAsyncRootTracker, run on another thread. It roots a sequence there
 * that shares the caller's trace id; once it has finished, the caller links its tree. It records
 * component time only, as its time belongs to the caller's transaction.
 */
public class CalleeAsyncRootTracker extends AbstractRootTracker {

    private final CallerAsyncRootTracker callerTracker;
    private volatile boolean isFinished = false;
    private volatile boolean isSequenceRoot = false;

    public CalleeAsyncRootTracker(PointcutProperties pointcutProperties, CallerAsyncRootTracker callerTracker) {
        super(pointcutProperties, null, null);
        this.callerTracker = callerTracker;
        callerTracker.addCallee(this);
    }

    public CallerAsyncRootTracker getParentTracker() {
        return callerTracker;
    }

    @Override
    protected void quit() {
        super.quit();
        isSequenceRoot = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker() == this;
        isFinished = true;
    }

    /**
     * True once the call has exited and, when it rooted its sequence, that sequence has closed it
     * (its sibling link, used by SequenceSpace while it is open, is cleared then).
     */
    boolean isFinished() {
        return isFinished && (!isSequenceRoot || sibling == null);
    }

    /**
     * @return true when this tracker rooted the sequence of its thread, so its tree is its own
     */
    boolean isSequenceRoot() {
        return isSequenceRoot;
    }

    /**
     * "Class.method" of the intercepted call. It owes no response-time sample.
     */
    @Override
    protected String assignSequenceName() {
        String interceptedClzName = pointcutProperties.getInterceptedClassName();
        seqName = interceptedClzName.substring(interceptedClzName.lastIndexOf('/') + 1) + '.' + pointcutProperties.getInterceptedMethodName();
        hasMetric = false;
        return seqName;
    }

    @Override
    public String getSequenceNameSpace() {
        return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
    }

    /**
     * The caller's type, so the callee uses the same web or background settings.
     */
    @Override
    public SequenceType getSequenceType() {
        return callerTracker.getSequenceType();
    }

    @Override
    public String getContextPath() {
        return callerTracker.getContextPath();
    }

    @Override
    public String getTraceID() {
        return callerTracker.getTraceID();
    }

    @Override
    public String getParentSpanID() {
        return callerTracker.getSpanID();
    }
}
