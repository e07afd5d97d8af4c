package com.calvodex.apminsight.agent.trackers;

/**
 * The merged calls of one pointcut inside a loop: one node for all iterations, holding their
 * summed duration and the last error. Built by the loop's TraceTree.
 */
public class IteratorTracker extends DefaultTracker {

    /**
     * The loop, or the iterator node this one is nested in.
     */
    private final AbstractTracker parent;

    public IteratorTracker(AbstractTracker firstCall, AbstractTracker parent) {
        super(firstCall.getPointcutProperties(), null, null);
        this.startTime = firstCall.getStartTime();
        this.parent = parent;
    }

    public AbstractTracker getParent() {
        return parent;
    }

    public void addIteration(AbstractTracker call) {
        duration += call.getDuration();
        if (call.isErroneous()) {
            error = call.getErrorCause();
        }
    }

    /**
     * @return true when the node would be dropped from a sequence: below the drop threshold,
     *         internal and without error
     */
    public boolean isNotTraceable(int dropThreshold) {
        return duration < dropThreshold && !isExternalTracker() && !isErroneous();
    }
}
