package com.calvodex.apminsight.agent.trackers;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.util.TraceTree;

/**
 * Tracks a loop. While it is open (on SequenceSpace.openLoopTracker) the trackers started inside
 * it are not attached to the sequence but merged into its traceTree, one IteratorTracker per
 * pointcut and nesting level, whose nodes become this tracker's children.
 */
public class LoopTracker extends DefaultTracker {

    public TraceTree traceTree;

    public LoopTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        traceTree = new TraceTree(this);
    }

    /**
     * @return true when anything was tracked inside the loop
     */
    public boolean isTraceable() {
        return child != null;
    }

    /**
     * Merges a tracker started inside the loop into the trace tree.
     *
     * @return the iterator node it was merged into
     */
    public Tracker transformChildTracker(DefaultTracker tracker) {
        return traceTree.openTracker(tracker);
    }

    /**
     * Called for every tracker that closes while this loop is the innermost open one. For the loop
     * itself, which is then on top of the open loops, it leaves them and is cleaned in the sequence
     * like any tracker.
     */
    public void cleanAndUpdate(AbstractTracker tracker) {
        if (tracker == this) {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            seqSpace.openLoopTracker.pop();
            seqSpace.cleanAndUpdate(this);
        } else {
            traceTree.closeTracker(tracker);
        }
    }
}
